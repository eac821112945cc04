/*
 * Works out the start and end, in runtime milliseconds, of a clip of a requested length, or
 * returns null when the runtime or length is unusable. Movies are held inside a middle band and
 * capped at five minutes. Other media keep or clamp the requested start.
 */
package watch.yama.app;

final class NativeClipWindow {
    final long start, end;

    private NativeClipWindow(long start, long end) {
        this.start = start;
        this.end = end;
    }

    static NativeClipWindow resolve(int requested, int length, long runtime,
            boolean movie, boolean pickStart, double startHint) {
        if (runtime <= 0 || length <= 0 || length > 604_800) return null;
        long durationMs = length * 1_000L;
        long requestedMs = Math.max(0L, requested * 1_000L);
        if (movie) {
            long runtimeMs = (runtime / 1000L) * 1_000L;
            long edgeMs = 20 * 60_000L;
            long firstStartMs = 10 * 60_000L + 1_000L;
            // Movies skip the first 10:01 and the last 20 minutes. A 90-minute runtime leaves
            // 3,599,000 ms, so a 60-second clip may start anywhere from 601,000 to 4,140,000 ms.
            long availableMs = runtimeMs - edgeMs - firstStartMs;
            if (availableMs < 1_000L) return null;
            long visibleMs = Math.min(durationMs, Math.min(availableMs, 5 * 60_000L));
            long lastStartMs = availableMs + firstStartMs - visibleMs;
            long start;
            // A hint in [0, 1) picks a whole-second start across that range. With 3,540 steps, 0.5
            // gives 2,371,000 ms.
            if (startHint >= 0 && startHint < 1) {
                long steps = (lastStartMs - firstStartMs) / 1_000L + 1L;
                start = (long) (steps * startHint) * 1_000L + firstStartMs;
            } else {
                start = Math.max(firstStartMs, Math.min(requestedMs, lastStartMs));
            }
            return new NativeClipWindow(start, start + visibleMs);
        }
        // With pickStart, the requested start is kept and the end is cut at the runtime, so the
        // clip may be shorter. Otherwise the start moves back so the full length fits.
        long start = pickStart && requestedMs < runtime
                ? requestedMs : Math.min(requestedMs, Math.max(0L, runtime - durationMs));
        return new NativeClipWindow(start, Math.min(start + durationMs, runtime));
    }

    int length() { return (int)(end - start); }
    int clampOffset(long ms) {
        return (int)Math.max(0, Math.min(ms, length() - 1L));
    }
}
