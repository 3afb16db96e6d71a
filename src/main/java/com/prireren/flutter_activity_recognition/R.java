package com.prireren.flutter_activity_recognition;

public final class R {
    private R() { }
}
