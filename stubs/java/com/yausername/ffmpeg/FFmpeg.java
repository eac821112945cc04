/*
 * STAND-IN for youtubedl-android's FFmpeg, used under Robolectric in place of the library's class
 * (which unpacks an Android build of FFmpeg): yt-dlp finds this machine's ffmpeg (Debian's
 * package) on its own, so init only checks that it is there.
 */
package com.yausername.ffmpeg;

import android.content.Context;

import java.io.IOException;

public final class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    private FFmpeg() {
    }

    public static FFmpeg getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            if (new ProcessBuilder("ffmpeg", "-version").start().waitFor() != 0) {
                throw new IllegalStateException("ffmpeg is not installed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffmpeg is not installed", e);
        }
    }
}
