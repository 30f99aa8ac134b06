package dev.evrevan.metadata_god;

public final class R {
    private R() {}
}
