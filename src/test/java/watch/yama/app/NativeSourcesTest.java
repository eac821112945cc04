/*
 * Checks the static helpers of NativeSources: which media addresses are accepted and resolved
 * against ORIGIN, how a movie's JSON becomes a list of playback choices with languages and
 * qualities, and how trailer links are sorted into an embed address or a direct videoUrl. Each
 * test builds its input inline and compares the returned value with an exact expected result.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NativeSourcesTest {
  @Test
  public void mediaUrlsAreHttpsOrResolvedAgainstTheSite() {
    assertEquals(NativeSources.ORIGIN + "/media/a.m3u8", NativeSources.mediaUrl("/media/a.m3u8"));
    // A protocol-relative address, plain http, and https with user info each yield the empty
    // string.
    assertEquals("", NativeSources.mediaUrl("//evil.example/a.mp4"));
    assertEquals("", NativeSources.mediaUrl("http://cdn.example/a.mp4"));
    assertEquals("", NativeSources.mediaUrl("https://u@cdn.example/a.mp4"));
    assertEquals("/api/aparat/abc123", NativeSources.aparatPath(NativeSources.mediaUrl("/api/aparat/abc123")));
    assertEquals("", NativeSources.aparatPath("https://other.example/api/aparat/abc123"));
    assertEquals("", NativeSources.aparatMedia("https://x.aparat.com:8443/a.m3u8", ".m3u8"));
  }

  @Test
  public void choicesMergeByUrlAndDeclarationsDecideTheAudio() throws Exception {
    // The top-level videoUrl and the playbackSources entry with the same url merge into one
    // choice, so two choices remain. The main one keeps the movie's Pashto language and takes
    // 1080p from the duplicate entry. The dari entry's language is replaced by its audio
    // declaration's fa-AF.
    JSONObject movie = new JSONObject("{\"videoUrl\":\"/v/main.m3u8\",\"videoFormat\":\"hls\",\"language\":\"Pashto\","
        + "\"playbackSources\":[{\"id\":\"dari\",\"url\":\"/v/dari.mp4\",\"language\":\"Dari\",\"quality\":\"720p\"},"
        + "{\"id\":\"same\",\"url\":\"/v/main.m3u8\",\"quality\":\"1080p\"}],"
        + "\"audioDeclarations\":[{\"sourceId\":\"dari\",\"language\":\"fa-AF\"}]}");
    List<NativeSources> choices = NativeSources.choices(movie, false, "Main");
    assertEquals(2, choices.size());
    assertEquals("Pashto", choices.get(0).language);
    assertEquals("1080p", choices.get(0).quality);
    assertTrue(choices.get(0).hls);
    assertEquals("fa-AF", choices.get(1).language);
    // The source id dari selects index 1, while the language codes ps and en both give index 0.
    assertEquals(1, NativeSources.preferredIndex(choices, "dari", movie));
    assertEquals(0, NativeSources.preferredIndex(choices, "ps"));
    assertEquals(0, NativeSources.preferredIndex(choices, "en"));
    assertEquals(List.of("fa-AF", "ps"), List.copyOf(NativeSources.audioLanguages(movie, movie)));
    // For choice 0 the quality list holds 1080p followed by an empty string.
    assertEquals(List.of("1080p", ""), NativeSources.qualitySources(choices, 0, "ps", "Auto"));
  }

  @Test
  public void trailersSortIntoEmbedOrDirectVideo() {
    assertEquals("dQw4w9WgXcQ", NativeSources.youtubeId("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
    // The id short is rejected with the empty string.
    assertEquals("", NativeSources.youtubeId("https://www.youtube.com/watch?v=short"));
    assertEquals("/api/aparat/abc123",
        NativeSources.trailerSource(new JSONObject(java.util.Map.of("trailerUrl", "https://www.aparat.com/v/abc123"))).optString("videoUrl"));
    assertEquals("/api/drive/ABCDEFGHIJKL",
        NativeSources.trailerSource(new JSONObject(java.util.Map.of("trailerUrl", "https://drive.google.com/file/d/ABCDEFGHIJKL/view"))).optString("videoUrl"));
    assertEquals("https://t.me/chan/5?embed=1&mode=tme&dark=1",
        NativeSources.trailerSource(new JSONObject(java.util.Map.of("trailerUrl", "https://t.me/s/chan/5"))).optString("videoEmbedUrl"));
  }
}
