/*
 * Keeps downloaded image bytes on disk with their HTTP validators and freshness data, one file per
 * URL. A URL hashes to a fixed file name; save writes a header then the payload, and read parses
 * the same fields in the same order, so the two must change together. After each save the
 * directory is trimmed, oldest files first. Every entry point synchronizes on the instance, so
 * reads, writes and eviction never interleave within one store.
 */
package watch.yama.app;

import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

final class NativeArtworkStore {
    private static final int MAX_FILES = 320;
    private static final long LIMIT = 32L * 1024 * 1024;
    /**
     * Thirty days in milliseconds (2,592,000,000); read discards files whose last modification is
     * older than this.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;
    private final File directory;
    NativeArtworkStore(File cache) { directory = new File(cache, "native-art-v1"); }
    private File file(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(hash.length * 2);
            // Two lowercase hex digits per byte, high nibble first, so 0xAB becomes "ab" and the
            // name is always 64 characters; masking with 0xff stops the sign bit of a negative
            // byte from leaking into the shift.
            for (byte value : hash) name.append(Character.forDigit((value & 0xff) >>> 4, 16)).append(Character.forDigit(value & 0x0f, 16));
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }
    synchronized void remove(String url) { new AtomicFile(file(url)).delete(); }
    synchronized Entry read(String url) {
        File target = file(url);
        // Image payload is capped at 8 MiB; the extra 64 KiB leaves room for the header.
        if (target.isFile() && (target.length() > 8454144L || System.currentTimeMillis() - target.lastModified() > MAX_AGE)) { target.delete(); return null; }
        if (!target.isFile()) return null;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new AtomicFile(target).openRead()))) {
            String etag = input.readUTF();
            long modified = input.readLong();
            long fresh = input.readLong();
            boolean stale = input.readBoolean();
            int length = input.readInt();
            // A corrupt or out-of-range length returns a miss without deleting the file; the next
            // save for the same URL overwrites it.
            if (length < 1 || length > 8388608) return null;
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            return new Entry(bytes, etag, modified, fresh, stale);
        } catch (IOException ignored) { return null; }
    }
    synchronized void save(String url, Entry value) {
        if (!directory.exists() && !directory.mkdirs()) return;
        AtomicFile target = new AtomicFile(file(url));
        FileOutputStream stream = null;
        try {
            stream = target.startWrite();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeUTF(value.etag());
            output.writeLong(value.modified());
            output.writeLong(value.freshUntil());
            output.writeBoolean(value.allowStale());
            output.writeInt(value.bytes().length);
            output.write(value.bytes());
            target.finishWrite(stream);
            // The listing includes the file just written, so it counts toward both limits.
            File[] files = directory.listFiles();
            if (files == null) return;
            long total = 0;
            for (File item : files) total += item.length();
            if (total <= LIMIT && files.length <= MAX_FILES) return;
            // Evict the oldest files until both size and count limits hold.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            int count = files.length;
            for (File item : files) {
                if (total <= LIMIT && count <= MAX_FILES) break;
                long length = item.length();
                // Only successful deletions reduce the totals, so a file that cannot be deleted is
                // skipped and the loop moves on to the next oldest.
                if (item.delete()) { total -= length; --count; }
            }
        } catch (IOException ignored) {
            if (stream != null) target.failWrite(stream);
        }
    }
    record Entry(byte[] bytes, String etag, long modified, long freshUntil, boolean allowStale) {}
}
