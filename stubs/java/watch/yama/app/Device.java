package watch.yama.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import watch.yama.stub.LocalDocumentsProvider;

/**
 * Plain stand-ins for the device parts the app needs and Robolectric lacks, set up by the start
 * and the tests alike: decoders for the stand-in site's H.264 and AAC media (video passes
 * through, audio comes out as silence, so ExoPlayer sees supported tracks and plays), picture in
 * picture, and a documents provider
 * over a local folder for the download folder picker.
 */
final class Device {
  private Device() {}

  static void setUp() {
    decoder("stand-in.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC,
        (in, out) -> out.put(in),
        new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
            MediaCodecInfo.CodecProfileLevel.AVCLevel31), level(MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline,
            MediaCodecInfo.CodecProfileLevel.AVCLevel31), level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
            MediaCodecInfo.CodecProfileLevel.AVCLevel31)},
        new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
    // Each AAC frame "decodes" to 1024 frames of silent 16-bit stereo PCM.
    decoder("stand-in.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC,
        (in, out) -> {
          in.position(in.limit());
          out.put(new byte[Math.min(out.remaining(), 4096)]);
        },
        new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)}, new int[0]);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    ProviderInfo documents = new ProviderInfo();
    documents.authority = LocalDocumentsProvider.AUTHORITY;
    documents.exported = true;
    documents.grantUriPermissions = true;
    documents.readPermission = documents.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(documents);
  }

  private static MediaCodecInfo.CodecProfileLevel level(int profile, int value) {
    MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
    level.profile = profile;
    level.level = value;
    return level;
  }

  private static void decoder(String name, String mime, ShadowMediaCodec.CodecConfig.Codec codec,
      MediaCodecInfo.CodecProfileLevel[] levels, int[] colors) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setIsEncoder(false).setProfileLevels(levels).setColorFormats(colors).build())
        .build());
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec));
  }
}
