package com.example.aura_music_kit;

public final class R {
    private R() { }
}
