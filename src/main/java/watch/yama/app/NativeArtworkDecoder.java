/*
 * Decodes artwork bytes into a Bitmap scaled down by a power of two, so its longest edge stays at
 * most 1440 px and no more than needed for the requested edge. AVIF is recognised loosely by an
 * "ftyp" box at offset 4. Below API 31 the bundled AVIF decoder is tried first, then
 * BitmapFactory. On API 31 and later, BitmapFactory goes first and the AVIF decoder is only a
 * fallback. Null means no decoder produced an image.
 */
package watch.yama.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.aomedia.avif.android.AvifDecoder;

final class NativeArtworkDecoder {
  private static final int MAX_EDGE = 1440;

  private NativeArtworkDecoder() {}

  static Bitmap decode(byte[] bytes) {
    return decode(bytes, MAX_EDGE);
  }

  static Bitmap decode(byte[] bytes, int requestedEdge) {
    // This matches any ISO-media container, not only AVIF. `decodeAvif` rechecks with
    // `isAvifImage`.
    boolean avif = bytes.length >= 12 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p';
    if (avif && Build.VERSION.SDK_INT < 31) {
      // Below API 31, try the bundled AVIF decoder before BitmapFactory.
      Bitmap bitmap = avifIfAvailable(bytes, requestedEdge);
      if (bitmap != null) return bitmap;
    }

    // This pass reads only the dimensions, without allocating pixels, so the sample size is known
    // before the real decode.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, requestedEdge);
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (bitmap != null) return bitmap;
    }
    return avif && Build.VERSION.SDK_INT >= 31 ? avifIfAvailable(bytes, requestedEdge) : null;
  }

  /**
   * A LinkageError, such as the native library failing to load, becomes null, so decoding can
   * continue down the other paths.
   */
  private static Bitmap avifIfAvailable(byte[] bytes, int requestedEdge) {
    try { return decodeAvif(bytes, requestedEdge); }
    catch (final LinkageError ignored) { return null; }
  }

  static Bitmap decodeAvif(byte[] bytes) {
    return decodeAvif(bytes, MAX_EDGE);
  }

  private static synchronized Bitmap decodeAvif(byte[] bytes, int requestedEdge) {
    // The decoder reads from a ByteBuffer. Flipping after the put resets the position to 0, so
    // reads start at the first byte.
    final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
    buffer.put(bytes);
    ((Buffer) buffer).flip();
    if (!AvifDecoder.isAvifImage(buffer)) return null;
    final AvifDecoder.Info info = new AvifDecoder.Info();
    // Rejects images over 16,777,216 pixels: 4096×4096 passes exactly, while 5000×4000 is refused.
    if (!AvifDecoder.getInfo(buffer, bytes.length, info) || info.width <= 0 || info.height <= 0 ||
        (long) info.width * info.height > 16L * 1024L * 1024L) {
      return null;
    }
    final int sampleSize = sampleSize(info.width, info.height, requestedEdge);
    final Bitmap bitmap = Bitmap.createBitmap(
        Math.max(1, info.width / sampleSize), Math.max(1, info.height / sampleSize), Bitmap.Config.ARGB_8888);
    if (AvifDecoder.decode(buffer, bytes.length, bitmap, 1)) return bitmap;
    // A failed decode frees the bitmap's pixel memory straight away.
    bitmap.recycle();
    return null;
  }

  private static int sampleSize(int width, int height, int requestedEdge) {
    int sample = 1;
    final int longestEdge = Math.max(width, height);
    // The requested edge is clamped to the range 1 through 1440.
    final int targetEdge = Math.max(1, Math.min(MAX_EDGE, requestedEdge));
    while (longestEdge / sample > MAX_EDGE || longestEdge / sample / 2 >= targetEdge) sample *= 2;
    return sample;
  }
}
