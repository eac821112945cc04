/*
 * Holds intro-end and credits-start marks in milliseconds and decides which cue applies at a
 * playback position. Once dismissed, the next-episode cue stays hidden.
 */
package watch.yama.app;

final class NativePlayerChapters {
    final long introEnd;
    final long creditsStart;
    private boolean dismissed;

    enum Cue {NONE, INTRO, NEXT}

    NativePlayerChapters(double introEnd, double creditsStart) {
        this.introEnd = millis(introEnd);
        this.creditsStart = millis(creditsStart);
    }

    private static long millis(double value) {
        // Non-finite, non-positive or overflowing seconds become 0, meaning no mark; 90.5 s
        // becomes 90500 ms.
        if (!Double.isFinite(value) || value <= 0 || value > Long.MAX_VALUE / 1_000d) return 0L;
        return Math.round(value * 1_000d);
    }

    Cue cue(long position, long duration, boolean ended, boolean hasNext, boolean seekable) {
        if (hasNext && !dismissed && (ended || (creditsStart > 0 && position >= creditsStart)))
            return Cue.NEXT;
        if (!ended && seekable && position >= 3_000 && position < introEnd
                && (duration <= 0 || introEnd <= duration)) return Cue.INTRO;
        return Cue.NONE;
    }

    void dismissNext() {
        dismissed = true;
    }
}
