/*
 * Checks the helpers of NativeTitles on inline JSON: episode ordering, release dates and
 * playability, choosing the episode to watch within a season, and normalising and ranking search
 * text. The ordering test also drops a non-object entry. The list from orderedEpisodes is the
 * input to watchInSeason, so the resume test depends on the same ordering.
 */
package watch.yama.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NativeTitlesTest {
  @Test
  public void episodesOrderBySeasonThenSortOrderThenNumber() throws Exception {
    // The string junk is dropped, leaving three episodes; the two without seasonNumber come before
    // season 2 and sort by episodeNumber, so a1 is first and b last.
    JSONObject show = new JSONObject("{\"episodes\":[{\"id\":\"b\",\"seasonNumber\":2,\"episodeNumber\":1},"
        + "{\"id\":\"a2\",\"episodeNumber\":2},{\"id\":\"a1\",\"episodeNumber\":1},\"junk\"]}");
    List<JSONObject> ordered = NativeTitles.orderedEpisodes(show);
    assertEquals("a1", ordered.get(0).optString("id"));
    assertEquals("b", ordered.get(2).optString("id"));
    assertEquals(3, ordered.size());
  }

  @Test
  public void releaseAndPlayability() throws Exception {
    assertTrue(NativeTitles.released(new JSONObject("{\"releaseDate\":\"2020-01-01\"}")));
    // A date-time with an offset is accepted as well as a bare date, while an unparseable value
    // such as soon counts as unreleased.
    assertTrue(NativeTitles.released(new JSONObject("{\"releaseDate\":\"2020-01-01T10:00:00+04:30\"}")));
    assertFalse(NativeTitles.released(new JSONObject("{\"releaseDate\":\"2999-01-01\"}")));
    assertFalse(NativeTitles.released(new JSONObject("{\"releaseDate\":\"soon\"}")));
    assertTrue(NativeTitles.playable(new JSONObject("{\"playbackSources\":[{\"url\":\"/a.m3u8\"}]}")));
    // A videoUrl with a future releaseDate is not playable, nor is a source whose url is empty.
    assertFalse(NativeTitles.playable(new JSONObject("{\"videoUrl\":\"/a.mp4\",\"releaseDate\":\"2999-01-01\"}")));
    assertFalse(NativeTitles.playable(new JSONObject("{\"playbackSources\":[{\"url\":\"\"}]}")));
  }

  @Test
  public void watchInSeasonPrefersAPlayableResumePoint() throws Exception {
    JSONObject show = new JSONObject("{\"episodes\":[{\"id\":\"1\"},{\"id\":\"2\",\"videoUrl\":\"/2.mp4\"},"
        + "{\"id\":\"3\",\"videoUrl\":\"/3.mp4\"}]}");
    List<JSONObject> ordered = NativeTitles.orderedEpisodes(show);
    // A playable resume episode is returned as the same object. The unplayable episode 1, which
    // has no videoUrl, gives episode 2. A list with no playable episode and no resume point gives
    // null.
    assertSame(ordered.get(2), NativeTitles.watchInSeason(ordered, ordered.get(2)));
    assertSame(ordered.get(1), NativeTitles.watchInSeason(ordered, ordered.get(0)));
    assertNull(NativeTitles.watchInSeason(ordered.subList(0, 1), null));
  }

  @Test
  public void searchNormalizesScriptsAndRanksMatches() throws Exception {
    assertEquals("cafe noir", NativeTitles.normalize("Café-Noir!"));
    // The letter forms and digits of the input are mapped to those of the expected string, with
    // the digits becoming ASCII 12.
    assertEquals("کابل 12", NativeTitles.normalize("كابل ١٢"));
    JSONObject title = new JSONObject("{\"title\":\"Kabul Nights\",\"englishTitle\":\"Kabul\",\"cast\":[\"Ahmad\"]}");
    List<String> names = NativeTitles.searchNames(title);
    // The ranks put an exact name match (kabul against englishTitle, 3) above a prefix (kabul n,
    // 2) above a match later in a name (nights, 1).
    assertEquals(3, NativeTitles.titleRank(names, "kabul"));
    assertEquals(2, NativeTitles.titleRank(names, "kabul n"));
    assertEquals(1, NativeTitles.titleRank(names, "nights"));
    assertTrue(NativeTitles.searchable(title).contains("ahmad"));
    // 1h 30m is 90 minutes, which is 5,400,000 ms.
    assertEquals(5_400_000, NativeTitles.durationMillis("1h 30m"));
    assertEquals("Kabul Nights", NativeTitles.localized(title, "title", "ps"));
  }
}
