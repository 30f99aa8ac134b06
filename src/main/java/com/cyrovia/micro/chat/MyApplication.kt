/*
 * Installs a process-wide crash handler that records the crash with HotUpdateManager, then posts a
 * JSON crash report on a background thread before killing the process. The report combines a
 * timestamp carrying the local UTC offset, the error message, the stack trace, app details and
 * device details. App details include the label, package name, version name, build number and a
 * SHA-1 hex digest of the signing certificate. The signature and hash helpers return null instead
 * of throwing. Other failures while building or sending the report are caught inside the sending
 * thread, so the handler still reaches the kill.
 */
package com.cyrovia.micro.chat

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Build
import android.os.Process
import android.util.Log
import com.google.gson.Gson
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // The handler replaces any earlier default handler without calling it, so an uncaught
        // exception on any thread ends here.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val message = throwable.message
            // printStackTrace also writes chained causes, so the string holds the whole cause
            // chain.
            val stringWriter = StringWriter()
            throwable.printStackTrace(PrintWriter(stringWriter))
            val stackTraceString = stringWriter.toString()

            // Record crash in HotUpdateManager
            HotUpdateManager.getInstance(this@MyApplication).recordCrash()

            // The process is killed once the report is sent, or after five seconds at most.
            logErrorELK(message, stackTraceString).join(5000)
            // killProcess normally ends the process at once; System.exit follows as a second way
            // out.
            Process.killProcess(Process.myPid())
            System.exit(0)
        }
    }

    /**
     * Returns the thread already started so the crash handler can join it. Every exception inside
     * is logged and swallowed, so the thread simply ends early on failure.
     */
    private fun logErrorELK(sError: String?, sStackTrace: String): Thread {
        return Thread {
            try {
                val date = Date()
                // The date is formatted in the default time zone, giving one index name per local
                // calendar day.
                val resultIndex =
                    "test-app-client-" + SimpleDateFormat("yyyy.MM.dd").format(date)
                val currentTime = getIso8601WithTimeZoneOffsetString(date)
                val appInfo = getAppInfo()
                val deviceInfo = getDeviceInfo()

                val jsonMap: MutableMap<String, Any?> = mutableMapOf(
                    "@timestamp" to currentTime,
                    "error" to sError,
                    "stackTrace" to sStackTrace,
                    "app_info" to appInfo
                )
                // Device fields are merged at the top level of the JSON, while app details stay
                // nested under app_info.
                jsonMap.putAll(deviceInfo)

                Log.i("logErrorELK Param", jsonMap.toString())

                // Gson 변환
                val payload = Gson().toJson(jsonMap)

                val url = URL("https://logs.example/$resultIndex/_doc")
                val conn = url.openConnection() as HttpsURLConnection

                // 요청 설정
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-ELK", "YOUR_ELK_KEY")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                // 전송
                conn.outputStream.use { os ->
                    os.write(payload.toByteArray(Charsets.UTF_8))
                }

                // 응답 확인
                val responseCode = conn.responseCode
                // Only 200 is printed as success; any other code is printed as a failure, and
                // neither path retries.
                if (responseCode != 200) {
                    println("Failed to send log to ELK: $responseCode")
                } else {
                    println("Success to send log to ELK: $responseCode")
                }

            } catch (e: Exception) {
                // Covers network and package lookup failures alike; after logging, the thread ends
                // and the join returns early.
                Log.e("logErrorELK Error", null, e)
            }
        }.apply { start() }
    }

    /**
     * Appends the offset by hand. For +19800000 ms, hours are 5 and minutes are 330 % 60 = 30,
     * giving "+05:30". For -12600000 ms, hours are -3 and minutes are -210 % 60 = -30, and after
     * abs this gives "-03:30".
     */
    private fun getIso8601WithTimeZoneOffsetString(dateTime: Date): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")

        val timeZoneOffsetMillis = TimeZone.getDefault().getOffset(dateTime.time)
        val timeZoneOffsetHours = timeZoneOffsetMillis / 3600000
        val timeZoneOffsetMinutes = (timeZoneOffsetMillis / 60000) % 60

        val sign = if (timeZoneOffsetMillis < 0) "-" else "+"
        val hours = String.format("%02d", Math.abs(timeZoneOffsetHours))
        val minutes = String.format("%02d", Math.abs(timeZoneOffsetMinutes))

        return "${sdf.format(dateTime)}$sign$hours:$minutes"
    }

    private fun getAppInfo(): Map<String, Any?> {
        val pm = packageManager
        val packageName = this.packageName
        val packageInfo = pm.getPackageInfo(packageName, 0)
        val buildSignature = getBuildSignature(pm)

        val appInfo = HashMap<String, Any?>()

        // applicationInfo may be null, in which case the name falls back to "Unknown".
        appInfo["appName"] = packageInfo.applicationInfo?.loadLabel(pm)?.toString() ?: "Unknown"
        appInfo["packageName"] = packageName
        appInfo["version"] = packageInfo.versionName
        appInfo["buildNumber"] = getLongVersionCode(packageInfo).toString()
        // When no signature can be read, the key is left out rather than stored as null.
        buildSignature?.let { appInfo["buildSignature"] = it }

        return appInfo
    }

    private fun getLongVersionCode(info: PackageInfo): Long {
        // longVersionCode exists from Android 9; older releases only offer the int versionCode,
        // widened here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Any failure, including a missing SigningInfo, yields null, so the report is still sent
     * without a signature.
     */
    private fun getBuildSignature(pm: PackageManager): String? {
        val packageName: String = this.packageName
        try {
            val signature: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkg = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )

                val info: SigningInfo = pkg.signingInfo
                    ?: return null

                // With several signers the first current signer is hashed; otherwise the first
                // entry of the signing certificate history is hashed.
                if (info.hasMultipleSigners()) {
                    signature = signatureToSha1(info.apkContentsSigners.firstOrNull()?.toByteArray())
                } else {
                    signature = signatureToSha1(info.signingCertificateHistory.firstOrNull()?.toByteArray())
                }
            } else {
                @Suppress("DEPRECATION")
                val pkg = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )

                // Before Android 9 the deprecated signatures array is read, and only its first
                // certificate is hashed.
                signature = signatureToSha1(pkg.signatures?.firstOrNull()?.toByteArray())
            }

            return signature
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Null input gives null, and so does a platform without the "SHA1" algorithm; otherwise the
     * 20-byte digest becomes 40 hex characters.
     */
    private fun signatureToSha1(sig: ByteArray?): String? {
        if (sig == null) {
            return null
        }
        try {
            val messageDigest: MessageDigest = MessageDigest.getInstance("SHA1")
            messageDigest.update(sig)
            val hashtext: ByteArray = messageDigest.digest()
            // Converting the byte array in to HEX format
            return bytesToHex(hashtext)
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
    }

    /**
     * Each byte becomes two uppercase digits, high nibble first. For example, byte -1 masks to
     * 0xFF and gives "FF", and 0x0A gives "0A".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * The LinkedHashMap keeps insertion order, so device_model precedes os_version in the payload.
     */
    private fun getDeviceInfo(): Map<String, String> {
        val deviceData = LinkedHashMap<String, String>()

        deviceData.put("device_model", Build.MODEL)
        // Build.VERSION.RELEASE holds only the version number, so the prefix yields text such as
        // "Android 14".
        deviceData.put("os_version", "Android " + Build.VERSION.RELEASE)
        return deviceData
    }
}
