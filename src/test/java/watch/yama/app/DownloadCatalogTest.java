/*
 * Plain JUnit tests of DownloadCatalog, built from JSON shaped like yt-dlp's info output. The
 * tests check which containers, audio languages and heights are offered, the subtitle list, and
 * the format selector strings that select returns or refuses. A last test covers a single direct
 * file and a video with no audio.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Choosing formats from what yt-dlp reports. */
public class DownloadCatalogTest {
  /**
   * Fixture: one muxed 360p Pashto format; video-only 1080p (mp4 and webm) and 720p formats;
   * Pashto audio at 128 and 256 and Persian at 96; a format with no codecs at all; and a 2160p
   * format whose id has a space. Neither 2160 nor the "bad.id" subtitle shows up in the results
   * below.
   */
  private static final String INFO = "{\"thumbnail\":\"https://img.example.org/t.jpg\",\"formats\":["
      + "{\"format_id\":\"18\",\"ext\":\"mp4\",\"vcodec\":\"avc1\",\"acodec\":\"mp4a\",\"height\":360,\"tbr\":500,\"language\":\"ps\"},"
      + "{\"format_id\":\"137\",\"ext\":\"mp4\",\"vcodec\":\"avc1\",\"acodec\":\"none\",\"height\":1080,\"tbr\":4000},"
      + "{\"format_id\":\"248\",\"ext\":\"webm\",\"vcodec\":\"vp9\",\"acodec\":\"none\",\"height\":1080,\"tbr\":3000},"
      + "{\"format_id\":\"136\",\"ext\":\"mp4\",\"vcodec\":\"avc1\",\"acodec\":\"none\",\"height\":720,\"tbr\":2000},"
      + "{\"format_id\":\"140\",\"ext\":\"m4a\",\"vcodec\":\"none\",\"acodec\":\"mp4a\",\"tbr\":128,\"language\":\"ps\"},"
      + "{\"format_id\":\"141\",\"ext\":\"m4a\",\"vcodec\":\"none\",\"acodec\":\"mp4a\",\"tbr\":256,\"language\":\"ps\"},"
      + "{\"format_id\":\"fa-audio\",\"ext\":\"m4a\",\"vcodec\":\"none\",\"acodec\":\"mp4a\",\"tbr\":96,\"language\":\"fa\"},"
      + "{\"format_id\":\"sb0\",\"ext\":\"mhtml\",\"vcodec\":\"none\",\"acodec\":\"none\"},"
      + "{\"format_id\":\"bad id!\",\"ext\":\"mp4\",\"vcodec\":\"avc1\",\"acodec\":\"mp4a\",\"height\":2160}],"
      + "\"subtitles\":{\"en\":[{\"ext\":\"vtt\"}],\"bad.id\":[]},\"automatic_captions\":{\"fa\":[{\"ext\":\"vtt\"}]}}";

  @Test
  public void containersLanguagesAndHeightsFollowTheFormats() throws Exception {
    DownloadCatalog catalog = new DownloadCatalog(new JSONObject(INFO));
    assertEquals(List.of("mp4", "mkv"), catalog.containers());
    assertTrue(catalog.hasAudio());
    assertEquals(List.of("ps", "fa"), catalog.languages());
    // Heights are in descending order: 1080 and 720 from video-only formats that can pair with
    // Pashto audio, plus 360 from the muxed Pashto format.
    assertEquals(List.of(1080, 720, 360), catalog.heights("mp4", "ps"));
    assertEquals("no muxed Dari, so 360p is not offered", List.of(1080, 720), catalog.heights("mp4", "fa"));
    assertEquals("https://img.example.org/t.jpg", catalog.thumbnail);
    // Two subtitles in all: the manual "en" first, then the automatic "fa"; the "bad.id" entry is
    // left out.
    assertEquals(2, catalog.subtitles.size());
    assertEquals("en", catalog.subtitles.get(0).language);
    assertTrue(catalog.subtitles.get(1).automatic);
    assertEquals("fa (auto)", catalog.subtitles.get(1).toString());
  }

  @Test
  public void selectionTakesMuxedFirstThenTheBestPairAndRefusesTheImpossible() throws Exception {
    DownloadCatalog catalog = new DownloadCatalog(new JSONObject(INFO));
    assertEquals("18", catalog.select(false, "mp4", 360, "ps"));
    // 1080 has no muxed format, so video 137 is paired with 141, the Pashto audio at tbr 256
    // rather than 128. In mkv, 137 at tbr 4000 is chosen over the webm 248 at 3000.
    assertEquals("137+141", catalog.select(false, "mp4", 1080, "ps"));
    assertEquals("137+fa-audio", catalog.select(false, "mkv", 1080, "fa"));
    // The audio-only choice is the best Pashto audio track, 141, with height 0.
    assertEquals("141", catalog.select(true, "mkv", 0, "ps"));
    // A height that no format offers, or an audio language that none has, throws
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> catalog.select(false, "mp4", 480, "ps"));
    assertThrows(IllegalArgumentException.class, () -> catalog.select(true, "mkv", 0, "en"));
  }

  @Test
  public void aDirectFileHasOneUnknownHeightAndTheDefaultTrack() throws Exception {
    // JSON with no formats list is treated as one format: null codecs and height give the single
    // height 0 and the language "", and the selector is that format's own id.
    DownloadCatalog file = new DownloadCatalog(new JSONObject(
        "{\"format_id\":\"mp4\",\"ext\":\"mp4\",\"vcodec\":null,\"acodec\":null,\"height\":null}"));
    assertEquals(List.of("mp4", "mkv"), file.containers());
    assertEquals(List.of(""), file.languages());
    assertEquals(List.of(0), file.heights("mkv", ""));
    assertEquals("mp4", file.select(false, "mkv", 0, ""));
    DownloadCatalog silent = new DownloadCatalog(new JSONObject(
        "{\"formats\":[{\"format_id\":\"v\",\"ext\":\"webm\",\"vcodec\":\"vp9\",\"acodec\":\"none\",\"height\":480}]}"));
    // A video with no audio is offered only as mkv, and its selector is the video id alone.
    assertEquals(List.of("mkv"), silent.containers());
    assertEquals("v", silent.select(false, "mkv", 480, ""));
  }
}
