/*
 * Keeps a feed of posts keyed by id, newest first, merging refreshes and older pages from JSON
 * responses and tracking the id from which to request the next older page. Static helpers merge
 * reply lists, check whether a reply preview still follows on from the last one seen, compute
 * retry delays and match room names.
 */
package watch.yama.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDiscussionFeed {
	/**
	 * With reversed order, firstKey is the newest id and lastKey the oldest loaded one.
	 */
	private final TreeMap<Long, JSONObject> posts = new TreeMap<>(Collections.reverseOrder());
	/**
	 * Oldest id of the last page when the server reported more, otherwise 0.
	 */
	private long cursor;
	private boolean paged;

	void remove(long id) { posts.remove(id); }
	long cursor() { return cursor; }
	List<JSONObject> posts() { return new ArrayList<>(posts.values()); }

	void accept(JSONObject response, boolean more) {
		JSONArray rows = response.optJSONArray("posts");
		TreeMap<Long, JSONObject> incoming = new TreeMap<>(Collections.reverseOrder());
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject post = rows.optJSONObject(i);
			if (post != null && post.optLong("id") > 0) incoming.put(post.optLong("id"), post);
		}
		// lastKey is the smallest id in this batch; 0 when no valid post arrived.
		long oldest = incoming.isEmpty() ? 0 : incoming.lastKey();
		if (more) {
			paged = true;
		} else {
			// A refresh keeps older pages only while it still overlaps them and more remain.
			boolean overlap = !Collections.disjoint(incoming.keySet(), posts.keySet());
			if (!overlap || !response.optBoolean("hasMore")) paged = false;
			// Only the newest range the refresh covers is replaced, so older pages below it
			// survive.
			if (paged) posts.keySet().removeIf(id -> id >= oldest);
			else posts.clear();
		}
		posts.putAll(incoming);
		// A refresh that keeps older pages leaves the cursor pointing past them.
		if (more || !paged)
			cursor = response.optBoolean("hasMore") ? oldest : 0;
	}

	static List<JSONObject> mergeReplies(List<JSONObject> detail, JSONArray preview, int total) {
		TreeMap<Long, JSONObject> replies = new TreeMap<>();
		// Detail is used only when the preview lacks some replies; preview entries go in after it,
		// so they win on equal ids.
		if (preview == null || total > preview.length())
			for (JSONObject reply : detail) replies.put(reply.optLong("id"), reply);
		for (int i = 0; preview != null && i < preview.length(); i++) {
			JSONObject reply = preview.optJSONObject(i);
			if (reply != null && reply.optLong("id") > 0)
				replies.put(reply.optLong("id"), reply);
		}
		return new ArrayList<>(replies.values());
	}

	static boolean lostReplyContinuity(JSONObject lastEvent, JSONObject latest) {
		JSONArray previous = lastEvent.optJSONArray("replies");
		JSONArray current = latest.optJSONArray("replies");
		if (previous == null || previous.length() == 0 || current == null || current.length() == 0)
			return true;
		int before = lastEvent.optInt("replyCount");
		int added = latest.optInt("replyCount") - before;
		if (added < 0 || latest.optInt("replyCount") <= current.length()) return true;
		JSONObject last = previous.optJSONObject(previous.length() - 1);
		if (last == null) return true;
		long boundary = last.optLong("id");
		boolean found = false;
		int appended = 0;
		for (int i = 0; i < current.length(); i++) {
			JSONObject reply = current.optJSONObject(i);
			if (reply == null) return true;
			long id = reply.optLong("id");
			if (id == boundary) found = true;
			else if (id > boundary) appended++;
		}
		// Example: replyCount 5 to 7, previous last id 40, current ids 38, 40, 41, 44 gives found
		// and appended 2, so false.
		return !found || appended != added;
	}

	static long delay(boolean streaming, int attempts) {
		// 8 s base, or 30 s when streaming, doubled up to four times and capped at 120 s;
		// non-streaming attempt 3 gives 64000 ms.
		return Math.min(60L * 2000L,
				(streaming ? 30_000L : 8_000L) << Math.max(0, Math.min(4, attempts)));
	}

	static boolean room(String value) {
		return "general".equals(value) || "requests".equals(value) || "ideas".equals(value);
	}
}
