/*
 * Keeps the path, version and crash count of an installed library in the "hot_update" preferences.
 * install copies the file and resets the count, and markSuccessfulStart sets it back to 0.
 * recordCrash counts up and, at the limit, deletes the file and wipes every key. Callers learn
 * what is installed from activeLibAppPath and currentVersion.
 */
package com.cyrovia.micro.chat

import android.content.Context
import java.io.File

/**
 * Keeps the installed hot update (a Dart library in files/hot_update/) and rolls it back after
 * repeated crashes. The state lives in SharedPreferences, written with commit() because
 * recordCrash runs just before the process is killed.
 */
class HotUpdateManager private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("hot_update", Context.MODE_PRIVATE)

    /** The installed library's path while that file exists, else null */
    val activeLibAppPath: String?
        get() = prefs.getString(KEY_PATH, null)?.takeIf { File(it).exists() }

    val currentVersion: String?
        get() = prefs.getString(KEY_VERSION, null)

    fun markSuccessfulStart() {
        prefs.edit().putInt(KEY_CRASHES, 0).commit()
    }

    /** At MAX_CRASHES with no successful start between them, the update is rolled back. */
    fun recordCrash() {
        // With MAX_CRASHES = 2, after an install the count is 0. The first crash stores 1. The
        // second reaches 2, deletes the library and clears the preferences, so both properties
        // then read null.
        val crashes = prefs.getInt(KEY_CRASHES, 0) + 1
        if (crashes >= MAX_CRASHES) {
            prefs.getString(KEY_PATH, null)?.let { File(it).delete() }
            prefs.edit().clear().commit()
        } else {
            prefs.edit().putInt(KEY_CRASHES, crashes).commit()
        }
    }

    /** Copies the library into the app's files; a missing file throws and changes nothing. */
    fun install(path: String, version: String) {
        // The version is part of the file name, so installing the same version again overwrites
        // its file (overwrite = true). copyTo creates the hot_update folder and throws
        // NoSuchFileException when the source is missing, before any key is written.
        val lib = File(path).copyTo(File(context.filesDir, "hot_update/libapp_$version.so"), true)
        prefs.edit().putString(KEY_PATH, lib.path).putString(KEY_VERSION, version)
            .putInt(KEY_CRASHES, 0).commit()
    }

    companion object {
        private const val KEY_PATH = "lib_path"
        private const val KEY_VERSION = "version"
        private const val KEY_CRASHES = "crash_count"
        private const val MAX_CRASHES = 2

        /**
         * Each call builds a new instance, and instances share state only through the one
         * preferences file.
         */
        fun getInstance(context: Context) = HotUpdateManager(context.applicationContext)
    }
}
