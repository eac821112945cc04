/*
 * The community screens: a title's discussion, the community board with its rooms, the replies
 * inbox, the Ātar comments sheet and the account page. Discussions are read from
 * /api/discussions (newest first, paged by NativeDiscussionFeed's cursor) and written with
 * POST /api/discussions and POST /api/discussions/{id}/replies. The inbox lists replies to the
 * viewer's posts; its unread count goes to the header bell. Polling runs between resume() and
 * stop(), backing off by NativeDiscussionFeed.delay.
 */
package watch.yama.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves its host activity. The fields shown, inboxList, accountState and boardPage
 * point at the screens of each kind built most recently, so polls and viewer changes refresh only
 * the newest of each.
 */
final class NativeCommunity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int PAPER = 0xFFFAF6ED, MUTED = 0xFFC3CCCE, GOLD = 0xFFE7C786,
            INK = 0xFF081119, CARD = 0xFF111E26, LINE = 0x33DCC38A;
    /**
     * Room tabs in chip order. showBoard treats the string "inbox" as one more tab, so a room with
     * that name would be taken for the inbox.
     */
    private static final String[] ROOMS = {"general", "ideas", "requests"};
    private final NativeHomeActivity host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private JSONObject viewer;
    /**
     * signingIn and signingOut mark that the site's account page was opened; resume() reads and
     * clears them once, on return, to check who is signed in now.
     */
    private boolean running, signingIn, signingOut;
    /**
     * Consecutive inbox poll failures, passed to NativeDiscussionFeed.delay for back-off; any
     * success resets it to 0.
     */
    private int attempts;
    /** The discussion on screen (page or sheet), refreshed by each poll. */
    private Discussion shown;
    /** The inbox list on screen, if any. */
    private LinearLayout inboxList;
    /** Fills the account page on screen with the viewer's state. */
    private LinearLayout accountState;
    /** The board on screen and the way to switch it to its inbox. */
    private View boardPage;
    private Runnable boardInbox;

    NativeCommunity(NativeHomeActivity host) {
        this.host = host;
    }

    // ---- Screens ----

    View comments(JSONObject movie, long post, long receipt) {
        // post and receipt come from a notice: the post with id post is scrolled to once loaded,
        // and the reply with id receipt is highlighted and marked read; 0 disables either.
        Discussion discussion = new Discussion("slug", movie.optString("slug"), post, receipt, false);
        LinearLayout page = column();
        page.setPadding(dp(16), dp(12), dp(16), dp(8));
        line(page, NativeTitles.localized(movie, "title", host.language()), 24, PAPER, true);
        line(page, tr("نظرونه", "نظرها", "Comments"), 14, MUTED, false);
        // attach() also makes this discussion the one that polls refresh.
        discussion.attach(page);
        return page;
    }

    View board(String room, long post, long receipt, boolean inbox) {
        LinearLayout page = column();
        page.setPadding(dp(16), dp(12), dp(16), dp(8));
        line(page, tr("ټولنه", "گفتگو", "Community"), 24, PAPER, true);
        HorizontalScrollView strip = new HorizontalScrollView(host);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout rooms = new LinearLayout(host);
        strip.addView(rooms);
        page.addView(strip, new LinearLayout.LayoutParams(MATCH, WRAP));
        LinearLayout content = column();
        page.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1));
        // Room names that NativeDiscussionFeed.room rejects fall back to general.
        String chosen = NativeDiscussionFeed.room(room) ? room : "general";
        showBoard(page, rooms, content, inbox ? "inbox" : chosen, post, receipt);
        // Remembered so openInbox() can switch this page to its inbox later; building another
        // board replaces both.
        boardPage = page;
        boardInbox = () -> showBoard(page, rooms, content, "inbox", 0, 0);
        return page;
    }

    /** Shows a room's discussion, or the inbox, on the board; the page's tag holds which. */
    private void showBoard(LinearLayout page, LinearLayout rooms, LinearLayout content, String tab,
                           long post, long receipt) {
        // Choosing the tab already shown does nothing, so its Discussion and scroll position are
        // kept.
        if (tab.equals(page.getTag())) return;
        page.setTag(tab);
        rooms.removeAllViews();
        for (String item : ROOMS) {
            chip(rooms, roomName(item), roomIcon(item), item.equals(tab), () -> {
                // Tab switches pass 0 for post and receipt, because a notice's target only applies
                // to the first tab the board opens on.
                if (item.equals(page.getTag())) return;
                host.setCommunityRoom(item);
                showBoard(page, rooms, content, item, 0, 0);
            });
        }
        // The inbox chip doesn't call setCommunityRoom, so the remembered room stays as it was.
        chip(rooms, tr("ځوابونه", "پاسخ‌ها", "Replies"), R.drawable.community_bell, "inbox".equals(tab),
                () -> showBoard(page, rooms, content, "inbox", 0, 0));
        // Content is rebuilt on every switch: a room tab creates a new Discussion, which becomes
        // shown, while the inbox replaces inboxList.
        content.removeAllViews();
        if ("inbox".equals(tab)) content.addView(inbox(), new LinearLayout.LayoutParams(MATCH, MATCH));
        else new Discussion("room", tab, post, receipt, false).attach(content);
    }

    View replies() {
        LinearLayout page = column();
        page.setPadding(dp(16), dp(12), dp(16), dp(8));
        line(page, tr("ځوابونه", "پاسخ‌ها", "Replies"), 24, PAPER, true);
        page.addView(inbox(), new LinearLayout.LayoutParams(MATCH, 0, 1));
        return page;
    }

    /** The header bell on the board opens its inbox. */
    void openInbox() {
        // Ignored unless the board built last is still attached to a window.
        if (boardPage != null && boardPage.isAttachedToWindow()) boardInbox.run();
    }

    Dialog atarComments(JSONObject scene, Runnable changed) {
        String slug = NativeTitles.text(scene, "slug");
        // Returns null without showing anything when the scene has no slug, comments are turned
        // off, or the activity is ending, so callers must handle null.
        if (slug.isEmpty() || !host.setting("commentsEnabled", true)
                || host.isFinishing() || host.isDestroyed()) return null;
        ComponentDialog sheet = new ComponentDialog(host);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setLayoutDirection(host.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(16), dp(10), dp(16), dp(10));
        root.setBackground(NativeStyle.surface(0xFF131E26, 0xFF354047, dp(20), dp(1)));
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = line(header, tr("نظرونه", "نظرها", "Comments") + " · "
                + NativeTitles.localized(scene, "title", host.language()), 18, PAPER, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP, 1));
        Button close = textButton(header, "×", sheet::dismiss);
        close.setTextSize(24);
        close.setContentDescription(tr("تړل", "بستن", "Close"));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));
        new Discussion("slug", slug, 0, 0, true).attach(root);
        sheet.setContentView(root);
        sheet.setCanceledOnTouchOutside(true);
        // Makes changed run at most once per sheet, even if the dismiss listener fires more than
        // once.
        boolean[] told = {false};
        sheet.setOnDismissListener(closed -> {
            if (told[0]) return;
            told[0] = true;
            changed.run();
        });
        sheet.show();
        // Window attributes are set after show(), once the window exists: bottom-anchored, full
        // width and 72% of screen height; for example, a 2000 px screen gives 1440 px.
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.72f);
            window.setAttributes(params);
        }
        return sheet;
    }

    View account() {
        ScrollView scroll = new ScrollView(host);
        LinearLayout page = column();
        page.setPadding(dp(20), dp(16), dp(20), dp(24));
        scroll.addView(page);
        line(page, tr("حساب", "حساب", "Account"), 26, PAPER, true);
        // Storing this column in accountState makes it the account page that viewerChanged
        // refreshes; results for older pages are dropped in showAccount and checkAccount.
        accountState = column();
        page.addView(accountState, new LinearLayout.LayoutParams(MATCH, WRAP));
        line(accountState, tr("حساب کتل کېږي…", "در حال بررسی حساب…", "Checking your account…"), 16, MUTED, false);
        checkAccount(accountState);

        line(page, tr("د اپ ژبه", "زبان برنامه", "Interface language"), 18, PAPER, true);
        LinearLayout languages = new LinearLayout(host);
        String[] labels = {"پښتو", "دری", "English"};
        String[] codes = {"ps", "fa-AF", "en"};
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            // Each chip compares its code with the current language to show which one is selected.
            chip(languages, labels[i], 0, code.equals(host.language()), () -> host.setLanguage(code));
        }
        page.addView(languages, new LinearLayout.LayoutParams(MATCH, WRAP));

        if (host.canImportGuest()) {
            line(page, tr("د میلمه معلومات", "اطلاعات مهمان", "Guest data"), 18, PAPER, true);
            TextView result = line(page, tr("هغه لېست او کتنې راوړئ چې په دې تلیفون کې د میلمه په توګه خوندي شوې.",
                    "فهرست و تماشاهایی که در این گوشی به‌عنوان مهمان ذخیره شده را بیاورید.",
                    "Bring over the list and progress saved on this phone as a guest."), 14, MUTED, false);
            textButton(page, tr("معلومات راوړئ", "وارد کردن اطلاعات", "Import guest data"), () ->
                    host.importGuest(count -> result.setText(count < 0
                            ? tr("راوړل ونه شول.", "وارد کردن ممکن نشد.", "Couldn’t import guest data.")
                            : tr(count + " توکي راوړل شول", count + " مورد وارد شد", count + " items imported"))));
        }
        line(page, tr("جوازونه", "مجوزها", "Licences"), 18, PAPER, true);
        textButton(page, tr("د خلاصې سرچینې جوازونه", "مجوزهای متن‌باز", "Open-source licences"),
                host::showDownloadLicences);
        return scroll;
    }

    private void checkAccount(LinearLayout state) {
        host.checkViewer(session -> showAccount(state, session.optJSONObject("user")), error -> {
            // An error that arrives after this account page was replaced is ignored.
            if (state != accountState) return;
            state.removeAllViews();
            line(state, tr("حساب ونه کتل شو.", "حساب بررسی نشد.", "Couldn’t check your account."), 16, MUTED, false);
            textButton(state, tr("بیا هڅه وکړئ", "تلاش دوباره", "Try again"), () -> checkAccount(state));
        });
    }

    private void showAccount(LinearLayout state, JSONObject user) {
        // Only the account page built last may be redrawn.
        if (state != accountState) return;
        state.removeAllViews();
        if (user != null) {
            line(state, tr("ننوتلی یاست", "وارد شده‌اید", "Signed in"), 18, PAPER, true);
            line(state, NativeTitles.text(user, "id"), 14, MUTED, false);
            textButton(state, tr("وتل", "خروج", "Sign out"), () -> {
                // Set before the site page opens, so resume() checks the session when the user
                // returns.
                signingOut = true;
                host.openProvider("/account/sign-out");
            });
        } else {
            line(state, tr("نه یاست ننوتلی", "وارد نشده‌اید", "Not signed in"), 18, PAPER, true);
            line(state, tr("ننوځئ چې لېست او کتنې مو په ټولو وسایلو کې وي.",
                    "وارد شوید تا فهرست و تماشاهای شما در همهٔ دستگاه‌ها باشد.",
                    "Sign in to keep your list and progress on every device."), 14, MUTED, false);
            Button google = textButton(state, tr("د ګوګل سره ننوتل", "ورود با گوگل", "Sign in with Google"), this::signIn);
            // The Google mark is drawn 20dp square at the start side; if the drawable is missing,
            // the button shows only text.
            Drawable mark = host.getDrawable(R.drawable.community_google);
            if (mark != null) mark.setBounds(0, 0, dp(20), dp(20));
            google.setCompoundDrawablesRelative(mark, null, null, null);
            google.setCompoundDrawablePadding(dp(8));
        }
    }

    private void signIn() {
        // resume() checks the session once the user comes back from the site's sign-in page.
        signingIn = true;
        host.openProvider("/account/sign-in");
    }

    // ---- Identity, settings and polling ----

    void settingsChanged() {
        // With the inbox disallowed the bell clears at once; otherwise the inbox is fetched again,
        // which also sets the unread count.
        if (!inboxAllowed()) host.setCommunityUnread(0);
        else refreshInbox();
    }

    void viewerChanged(JSONObject user) {
        viewer = user;
        if (accountState != null && accountState.isAttachedToWindow()) showAccount(accountState, user);
        // The open discussion rebuilds its composer, switching between the sign-in button and the
        // text field.
        if (shown != null) shown.composer();
        if (!inboxAllowed()) host.setCommunityUnread(0);
        else refreshInbox();
    }

    void resume() {
        running = true;
        // Removing first leaves only one poll pending, even when resume() runs twice without
        // stop().
        main.removeCallbacks(poll);
        main.postDelayed(poll, NativeDiscussionFeed.delay(false, attempts));
        if (!signingIn && !signingOut) return;
        // Back from the site's account pages: the new session decides who is here now.
        boolean in = signingIn;
        // Flags are cleared before the check runs, so a second resume won't repeat it. A sign-in
        // only counts if a user comes back, and a sign-out only if none does; other outcomes and
        // errors change nothing.
        signingIn = signingOut = false;
        host.checkViewer(session -> {
            JSONObject user = session.optJSONObject("user");
            if (in && user != null) host.onViewerSignedIn(user);
            else if (!in && user == null) host.onViewerChanged(null);
        }, error -> { });
    }

    void stop() {
        running = false;
        main.removeCallbacks(poll);
    }

    private boolean inboxAllowed() {
        // Needs a signed-in viewer or a discussion guest, and at least one of comments or
        // community switched on (both default to true).
        return (viewer != null || host.hasDiscussionGuest())
                && (host.setting("commentsEnabled", true) || host.setting("communityEnabled", true));
    }

    private void poll() {
        if (!running) return;
        // The open discussion is refreshed only while its view is attached; a detached one stays
        // in shown but is skipped.
        if (shown != null && shown.root.isAttachedToWindow()) shown.load(false);
        // Without the inbox, polling keeps running at the current back-off, so the open discussion
        // still refreshes.
        if (!inboxAllowed()) {
            main.postDelayed(poll, NativeDiscussionFeed.delay(false, attempts));
            return;
        }
        host.api("GET", "/api/discussions/inbox", null, answer -> {
            // Success resets attempts, so the next wait is the base delay, while each failure
            // lengthens it; the running check skips rescheduling if stop() came while the request
            // was out.
            attempts = 0;
            showInbox(answer);
            if (running) main.postDelayed(poll, NativeDiscussionFeed.delay(false, attempts));
        }, error -> {
            attempts++;
            if (running) main.postDelayed(poll, NativeDiscussionFeed.delay(false, attempts));
        });
    }

    private void refreshInbox() {
        // A one-off fetch outside the poll cycle: its errors are ignored and leave attempts
        // unchanged.
        host.api("GET", "/api/discussions/inbox", null, this::showInbox, error -> { });
    }

    private void showInbox(JSONObject answer) {
        // Checked again when the answer arrives, because the viewer or settings may have changed
        // while the request was out.
        host.setCommunityUnread(inboxAllowed() ? answer.optInt("unread") : 0);
        LinearLayout list = inboxList;
        // Returns when there is no list, or when the list is both detached and parentless; a list
        // already inside its ScrollView but not yet attached still gets filled.
        if (list == null || !list.isAttachedToWindow() && list.getParent() == null) return;
        list.removeAllViews();
        List<JSONObject> items = NativeTitles.items(answer.optJSONArray("items"));
        if (items.isEmpty()) {
            line(list, tr("تر اوسه ځواب نشته.", "هنوز پاسخی نیست.", "No replies yet."), 16, MUTED, false);
        }
        for (JSONObject item : items) {
            LinearLayout row = card(list);
            String where = NativeTitles.text(item, "title");
            // An empty title falls back to the room's name, and roomName maps unknown or empty
            // rooms to General.
            if (where.isEmpty()) where = roomName(NativeTitles.text(item, "room"));
            // Unread replies are drawn in gold, read ones in the muted colour.
            line(row, author(item) + " · " + where, 14, item.optBoolean("read") ? MUTED : GOLD, true);
            line(row, NativeTitles.text(item, "body"), 15, PAPER, false);
            row.setFocusable(true);
            // The notice passes the room, slug, parent post id and reply id, so the discussion can
            // scroll to the post and mark the reply read.
            row.setOnClickListener(view -> host.openDiscussionNotice(NativeTitles.text(item, "room"),
                    NativeTitles.text(item, "slug"), item.optLong("postId"), item.optLong("id")));
        }
    }

    private View inbox() {
        ScrollView scroll = new ScrollView(host);
        LinearLayout list = column();
        scroll.addView(list);
        inboxList = list;
        // Without inbox access the list shows a sign-in prompt instead of fetching.
        if (!inboxAllowed()) {
            line(list, tr("د ځوابونو لپاره ننوځئ.", "برای دیدن پاسخ‌ها وارد شوید.", "Sign in to see replies to you."), 16, MUTED, false);
            textButton(list, tr("ننوتل", "ورود", "Sign in"), this::signIn);
        } else {
            line(list, tr("ځوابونه راځي…", "در حال دریافت پاسخ‌ها…", "Loading replies…"), 16, MUTED, false);
            refreshInbox();
        }
        return scroll;
    }

    // ---- One discussion: a title's comments or a board room ----

    private final class Discussion {
        /**
         * kind is "slug" or "room" and key its value; the pair serves both as the list query
         * parameter and as the field a new post sends.
         */
        final String kind, key;
        final boolean sheet;
        final NativeDiscussionFeed feed = new NativeDiscussionFeed();
        /** Full reply lists for posts whose replies were opened, by post id. */
        final Map<Long, List<JSONObject>> expanded = new HashMap<>();
        final ScrollView scroll = new ScrollView(host);
        final LinearLayout list = column();
        final LinearLayout root = column();
        final LinearLayout compose = new LinearLayout(host);
        /**
         * target is the post id to scroll to on the next render, cleared once used; receipt is the
         * reply id to highlight; replyTo is the post being answered, 0 for a new post.
         */
        long target, receipt, replyTo;
        /**
         * Set while a list request is out.
         */
        boolean loading;

        Discussion(String kind, String key, long target, long receipt, boolean sheet) {
            this.kind = kind;
            this.key = key;
            this.target = target;
            this.receipt = receipt;
            this.sheet = sheet;
        }

        void attach(LinearLayout parent) {
            // The scroll list takes all spare height and the composer sits below it; root then
            // fills the spare height of the parent.
            scroll.addView(list);
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
            compose.setGravity(Gravity.CENTER_VERTICAL);
            compose.setPadding(0, dp(6), 0, 0);
            root.addView(compose, new LinearLayout.LayoutParams(MATCH, WRAP));
            parent.addView(root, new LinearLayout.LayoutParams(MATCH, 0, 1));
            line(list, tr("نظرونه راځي…", "در حال دریافت نظرها…", "Loading comments…"), 16, MUTED, false);
            // Replaces any earlier discussion as the one polls refresh.
            shown = this;
            composer();
            load(false);
            if (receipt > 0) markRead(receipt);
        }

        void load(boolean more) {
            // Only one request runs at a time; a poll or a tap on older comments during a load is
            // dropped, not queued.
            if (loading) return;
            loading = true;
            // For example, kind "room" and key "ideas" give /api/discussions?room=ideas, and with
            // more and cursor 42 the path gets &before=42 added.
            String path = "/api/discussions?" + kind + "=" + Uri.encode(key)
                    + (more ? "&before=" + feed.cursor() : "");
            host.api("GET", path, null, answer -> {
                loading = false;
                // keepReplies runs before feed.accept so it can still compare against the previous
                // version of each post.
                for (JSONObject post : NativeTitles.items(answer.optJSONArray("posts"))) keepReplies(post);
                feed.accept(answer, more);
                render();
            }, error -> {
                loading = false;
                // A failure only replaces the list when nothing has loaded yet; otherwise the
                // posts already on screen stay.
                if (!feed.posts().isEmpty()) return;
                list.removeAllViews();
                line(list, error, 16, MUTED, false);
                textButton(list, tr("بیا هڅه وکړئ", "تلاش دوباره", "Try again"), () -> load(false));
            });
        }

        /** Keeps an opened reply list in step with a fresher preview of its post. */
        private void keepReplies(JSONObject post) {
            long id = post.optLong("id");
            List<JSONObject> detail = expanded.get(id);
            if (detail == null) return;
            JSONObject before = null;
            // If the id appears more than once, the last match is used.
            for (JSONObject old : feed.posts()) if (old.optLong("id") == id) before = old;
            // If the fresh preview can't be joined to the opened list, the full list is fetched
            // again; otherwise the preview is merged in using replyCount.
            if (before != null && NativeDiscussionFeed.lostReplyContinuity(before, post)) openReplies(id);
            else expanded.put(id, NativeDiscussionFeed.mergeReplies(detail, post.optJSONArray("replies"),
                    post.optInt("replyCount")));
        }

        void render() {
            list.removeAllViews();
            List<JSONObject> posts = feed.posts();
            if (posts.isEmpty()) {
                line(list, tr("تر اوسه نظر نشته. لومړی نظر ولیکئ.", "هنوز نظری نیست. اولین نظر را بنویسید.",
                        "No comments yet. Start the conversation."), 16, MUTED, false);
            }
            View jump = null;
            for (JSONObject post : posts) {
                View view = post(post);
                if (post.optLong("id") == target) jump = view;
            }
            // A positive cursor means older posts remain; the button loads them with before=cursor
            // and more set.
            if (feed.cursor() > 0) {
                textButton(list, tr("زاړه نظرونه", "نظرهای قدیمی‌تر", "Show older comments"), () -> load(true));
            }
            if (jump != null) {
                View destination = jump;
                // target is cleared so later renders, such as each poll, don't jump again; post()
                // waits for layout so the card has its final top.
                target = 0;
                scroll.post(() -> scroll.smoothScrollTo(0, destination.getTop()));
            }
        }

        private View post(JSONObject post) {
            long id = post.optLong("id");
            LinearLayout card = card(list);
            card.setTag(id);
            line(card, author(post), 14, GOLD, true);
            line(card, NativeTitles.text(post, "body"), 16, PAPER, false);
            // An opened full reply list takes the place of the post's preview replies.
            List<JSONObject> replies = expanded.containsKey(id) ? expanded.get(id)
                    : NativeTitles.items(post.optJSONArray("replies"));
            for (JSONObject reply : replies) {
                LinearLayout item = column();
                item.setPaddingRelative(dp(14), dp(6), dp(4), dp(4));
                // Highlights the reply a notice pointed to.
                if (reply.optLong("id") == receipt) {
                    item.setBackground(NativeStyle.surface(0xFF2E2B21, 0, dp(10), 0));
                }
                line(item, author(reply), 13, GOLD, true);
                line(item, NativeTitles.text(reply, "body"), 15, PAPER, false);
                card.addView(item, new LinearLayout.LayoutParams(MATCH, WRAP));
            }
            LinearLayout actions = new LinearLayout(host);
            card.addView(actions, new LinearLayout.LayoutParams(MATCH, WRAP));
            int total = post.optInt("replyCount");
            // Shown only while fewer replies are listed than replyCount; for example, 2 shown of 5
            // gives "All 5 replies".
            if (total > replies.size()) {
                textButton(actions, tr("ټول " + total + " ځوابونه", "همهٔ " + total + " پاسخ",
                        "All " + total + " replies"), () -> openReplies(id));
            }
            textButton(actions, tr("ځواب", "پاسخ", "Reply"), () -> {
                // Rebuilding the composer adds the Replying bar and reply hint for this post.
                replyTo = id;
                composer();
            });
            return card;
        }

        void openReplies(long id) {
            // Merges the fetched full list with the post's preview and count; the answer is
            // ignored if the post has left the feed meanwhile.
            host.api("GET", "/api/discussions/" + id + "/replies", null, answer -> {
                JSONObject post = null;
                for (JSONObject item : feed.posts()) if (item.optLong("id") == id) post = item;
                if (post == null) return;
                expanded.put(id, NativeDiscussionFeed.mergeReplies(
                        NativeTitles.items(answer.optJSONArray("replies")),
                        post.optJSONArray("replies"), post.optInt("replyCount")));
                render();
            }, error -> {
                // A post removed on the site leaves the feed too.
                if ("Not found".equals(error)) {
                    feed.remove(id);
                    render();
                }
            });
        }

        /** The composer for a viewer who may post, else a way to sign in. */
        void composer() {
            compose.removeAllViews();
            // A discussion guest can post without signing in; only when there is neither a viewer
            // nor a guest does the sign-in button appear.
            if (viewer == null && !host.hasDiscussionGuest()) {
                textButton(compose, tr("د لیکلو لپاره ننوځئ", "برای نوشتن وارد شوید", "Sign in to comment"),
                        NativeCommunity.this::signIn);
                return;
            }
            LinearLayout box = column();
            // While replying, a bar with Cancel sets replyTo back to 0 and rebuilds the composer
            // for a new post.
            if (replyTo > 0) {
                LinearLayout replying = new LinearLayout(host);
                replying.setGravity(Gravity.CENTER_VERTICAL);
                TextView note = line(replying, tr("ځواب ورکول", "در حال پاسخ", "Replying"), 13, MUTED, false);
                note.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP, 1));
                textButton(replying, tr("لغوه", "لغو", "Cancel"), () -> {
                    replyTo = 0;
                    composer();
                });
                box.addView(replying, new LinearLayout.LayoutParams(MATCH, WRAP));
            }
            EditText field = new EditText(host);
            field.setHint(replyTo > 0 ? tr("ځواب ولیکئ…", "پاسخ بنویسید…", "Write a reply…")
                    : tr("نظر ولیکئ…", "نظر بنویسید…", "Write a comment…"));
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // The field grows to four lines at most, then scrolls.
            field.setMaxLines(4);
            field.setTextColor(PAPER);
            field.setHintTextColor(MUTED);
            field.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            field.setBackground(NativeStyle.surface(CARD, LINE, dp(14), dp(1)));
            field.setPadding(dp(12), dp(8), dp(12), dp(8));
            NativeStyle.type(field, false);
            box.addView(field, new LinearLayout.LayoutParams(MATCH, WRAP));
            compose.addView(box, new LinearLayout.LayoutParams(0, WRAP, 1));
            Runnable send = () -> send(field);
            // The bottom sheet uses a 48dp send icon; page discussions use a text button.
            if (sheet) {
                ImageButton button = new ImageButton(host);
                button.setImageResource(R.drawable.atar_comment_send);
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                button.setBackground(null);
                button.setContentDescription(tr("استول", "ارسال", "Send"));
                button.setOnClickListener(view -> send.run());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
                params.setMarginStart(dp(6));
                compose.addView(button, params);
            } else {
                textButton(compose, tr("استول", "ارسال", "Send"), send);
            }
        }

        void send(EditText field) {
            // Surrounding whitespace is trimmed, so a body of only spaces is refused with a toast.
            String body = field.getText().toString().trim();
            if (body.isEmpty()) {
                Toast.makeText(host, tr("لومړی یو څه ولیکئ.", "اول چیزی بنویسید.", "Write something first."),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject request = new JSONObject();
            try {
                request.put("body", body);
                // Only a new post names the slug or room; a reply is addressed by the parent id in
                // the path.
                if (replyTo <= 0) request.put(kind, key);
            } catch (JSONException impossible) {
                return;
            }
            String path = replyTo > 0 ? "/api/discussions/" + replyTo + "/replies" : "/api/discussions";
            // Copied before the call, because the answer clears replyTo and a user could change it
            // while the request is out.
            long parent = replyTo;
            // Disabled while sending so the same text can't be submitted twice; both outcomes
            // enable it again.
            field.setEnabled(false);
            host.api("POST", path, request, answer -> {
                field.setText("");
                field.setEnabled(true);
                replyTo = 0;
                composer();
                // A reply fetches its parent's full reply list again; a new post sets target to
                // its id so the reload scrolls to it, or 0 if the answer carries no post.
                if (parent > 0) openReplies(parent);
                else target = answer.optJSONObject("post") == null ? 0 : answer.optJSONObject("post").optLong("id");
                load(false);
            }, error -> {
                field.setEnabled(true);
                Toast.makeText(host, error, Toast.LENGTH_SHORT).show();
            });
        }
    }

    private void markRead(long receipt) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", receipt);
        } catch (JSONException impossible) {
            return;
        }
        // The bell takes the unread count the server returns after marking; errors are ignored.
        host.api("POST", "/api/discussions/inbox/read", body,
                answer -> host.setCommunityUnread(answer.optInt("unread")), error -> { });
    }

    // ---- Small views ----

    private String author(JSONObject item) {
        JSONObject author = item.optJSONObject("author");
        String name = NativeTitles.text(author, "name");
        // An item whose author has no name is shown as Guest.
        return name.isEmpty() ? tr("میلمه", "مهمان", "Guest") : name;
    }

    private String roomName(String room) {
        switch (room) {
            case "ideas": return tr("نظرونه او وړاندیزونه", "ایده‌ها", "Ideas");
            case "requests": return tr("غوښتنې", "درخواست‌ها", "Requests");
            // Any room other than ideas or requests is named General.
            default: return tr("عمومي", "عمومی", "General");
        }
    }

    private static int roomIcon(String room) {
        // 0 means no icon, since chip() skips an icon of 0, so General has none.
        return "ideas".equals(room) ? R.drawable.community_room_ideas
                : "requests".equals(room) ? R.drawable.community_room_requests : 0;
    }

    private String tr(String ps, String fa, String en) {
        return host.tr(ps, fa, en);
    }

    private int dp(int value) {
        return host.dp(value);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(10), dp(14), dp(8));
        card.setBackground(NativeStyle.surface(CARD, LINE, dp(14), dp(1)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.bottomMargin = dp(10);
        parent.addView(card, params);
        return card;
    }

    private TextView line(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Direction follows the first strong character, so Pashto, Dari and English text each lay
        // out correctly whatever the UI locale.
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        NativeStyle.type(view, bold);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH, WRAP));
        return view;
    }

    private Button textButton(LinearLayout parent, String label, Runnable action) {
        // Borderless style leaves only gold text on the dark surface; the 48dp minimum height
        // keeps a usable touch target.
        Button button = new Button(host, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(GOLD);
        button.setMinimumHeight(dp(48));
        NativeStyle.type(button, true);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(WRAP, WRAP));
        return button;
    }

    private void chip(LinearLayout parent, String label, int icon, boolean selected, Runnable action) {
        Button chip = new Button(host, null, android.R.attr.borderlessButtonStyle);
        chip.setAllCaps(false);
        chip.setText(label);
        chip.setTextSize(14);
        // A selected chip gets dark ink on a gold fill, an unselected one light text on the card
        // colour.
        chip.setTextColor(selected ? INK : PAPER);
        chip.setSelected(selected);
        chip.setMinimumHeight(dp(40));
        chip.setPaddingRelative(dp(12), 0, dp(14), 0);
        // The ripple sits over the fill without a mask, so touch feedback shows on both selected
        // and unselected chips.
        chip.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33E7C786),
                NativeStyle.surface(selected ? GOLD : CARD, LINE, dp(20), dp(1)), null));
        if (icon != 0) {
            Drawable mark = host.getDrawable(icon);
            if (mark != null) mark.setBounds(0, 0, dp(16), dp(16));
            chip.setCompoundDrawablesRelative(mark, null, null, null);
            chip.setCompoundDrawablePadding(dp(6));
        }
        // Only the selected chip's label is bold.
        NativeStyle.type(chip, selected);
        chip.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP, WRAP);
        params.setMarginEnd(dp(8));
        params.topMargin = dp(6);
        params.bottomMargin = dp(6);
        parent.addView(chip, params);
    }
}
