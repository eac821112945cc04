/*
 * Builds an immutable download job from a request JSON, rejecting it when required keys are
 * missing or values fail validation, and writes it back out with json(). The constructor reads
 * required keys strictly and optional ones with defaults, then checks the whole set at once.
 * json() uses the same keys, so its output can rebuild a job, carrying the already filtered image
 * and normalised locale.
 */
package watch.yama.app;

import org.json.JSONException;
import org.json.JSONObject;

final class DownloadJob {
    final String id;
    final String title;
    final String url;
    final String selector;
    final String container;
    final String subtitle;
    final String folder;
    final String locale;
    final boolean audioOnly;
    final boolean automaticSubtitle;
    final String mediaKind;
    final String mediaId;
    final String image;
    final int qualityHeight;

    /**
     * getString throws JSONException for missing required keys, while the opt calls fall back to
     * an empty string, false or 0.
     */
    DownloadJob(JSONObject request) throws Exception {
        id = request.getString("jobId");
        title = request.optString("title", "Media App");
        url = request.getString("url");
        selector = request.getString("selector");
        container = request.getString("container");
        subtitle = request.optString("subtitle");
        folder = request.getString("folder");
        locale = DownloadPolicy.locale(request.optString("locale"));
        mediaKind = request.optString("mediaKind");
        mediaId = request.optString("mediaId");
        String imageValue = request.optString("image");
        // Only absolute https URLs or same-origin paths are kept
        image = imageValue.startsWith("https://") || (imageValue.startsWith("/") && !imageValue.startsWith("//")) ? imageValue : "";
        // A negative or missing height becomes 0.
        qualityHeight = Math.max(0, request.optInt("qualityHeight"));
        audioOnly = request.optBoolean("audioOnly");
        automaticSubtitle = request.optBoolean("automaticSubtitle");
        // The id must be 1 to 80 letters, digits, underscores or hyphens. It is used as the engine
        // process id. The subtitle is checked only when non-empty, and the folder must be a
        // content URI.
        if (!id.matches("[A-Za-z0-9_-]{1,80}") || !DownloadPolicy.safeSource(url)
            || !DownloadPolicy.formatSelector(selector)
            || (!"mp4".equals(container) && !"mkv".equals(container))
            || (!subtitle.isEmpty() && !DownloadPolicy.subtitleId(subtitle))
            || !folder.startsWith("content://")) throw new Exception("Invalid download options");
    }

    /**
     * Values are written after constructor filtering, so the result passes validation again when
     * fed back in.
     */
    JSONObject json() throws JSONException {
        return new JSONObject()
            .put("jobId", id).put("title", title).put("url", url)
            .put("selector", selector).put("container", container)
            .put("subtitle", subtitle).put("folder", folder)
            .put("locale", locale)
            .put("audioOnly", audioOnly)
            .put("automaticSubtitle", automaticSubtitle)
            .put("mediaKind", mediaKind).put("mediaId", mediaId)
            .put("image", image)
            .put("qualityHeight", qualityHeight);
    }
}
