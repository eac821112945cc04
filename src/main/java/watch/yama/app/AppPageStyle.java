/*
 * Builds the JavaScript strings the Android app runs inside the streaming site to make room for a
 * native header and to pass it the chosen language. SCRIPT installs one style element whose rules
 * offset the page, overlays and dialogs by the --yama-native-header-height custom property, with a
 * 56px fallback. headerVisibilityScript sets that property on the root element and toggles an
 * attribute that hides the header backdrop. While TITLE_PLAYBACK is true, SCRIPT removes its style
 * and playerLanguageScript acts. String.replace swaps every occurrence of the TITLE_PLAYBACK
 * token, so that word must appear nowhere else in SCRIPT.
 */
package watch.yama.app;

import org.json.JSONObject;

/** Owns native/web chrome adjustments injected into the public same-origin site. */
final class AppPageStyle {
  // True on a title page while its player or trailer is open.
  private static final String TITLE_PLAYBACK =
      "(new RegExp('^/(?:movies/[^/]+|series/[^/]+(?:/season-[1-9][0-9]*/episode-[1-9][0-9]*)?)/?$')"
          + ".test(location.pathname) && ((!new RegExp('^/series/[^/]+/?$').test(location.pathname)"
          + " && location.search.slice(1).split('&').includes('play=1'))"
          + " || new RegExp('^watch=[^&]+(?:&trailer=1)?$').test(location.hash.slice(1))))";

  /**
   * The script returns false and changes nothing outside the top frame, over plain http, on
   * another host, or on a port other than 443. install() returns true in three cases: in title
   * playback, after removing any earlier style so the player gets the whole viewport; when the
   * style already exists; or after appending it. It returns false only while document.head is
   * missing. In that case a MutationObserver over the whole document retries install() on every
   * change and disconnects on the first success. window.__yamaLayoutPending keeps repeated
   * injections during that wait from stacking extra observers.
   */
  static final String SCRIPT = """
      (function () {
        if (window.top !== window || location.protocol !== 'https:' ||
            !['yama.watch', 'www.yama.watch'].includes(location.hostname) ||
            (location.port && location.port !== '443')) return false;
        function install() {
          var existing = document.getElementById('yama-android-layout');
          // Movie pages switch between the catalogue and its player without replacing the document.
          if (TITLE_PLAYBACK    ) { if (existing) existing.remove(); return true; }
          if (!document.head) return false;
          if (existing) return true;
          var style = document.createElement('style');
          style.id = 'yama-android-layout';
          style.textContent = `
            html { scroll-padding-top: calc(var(--yama-native-header-height, 56px) + 12px) !important; }
            body { padding-top: var(--yama-native-header-height, 56px) !important; }
            /* The page supplies the glass; native buttons stay sharp above it. */
            html::before {
              content: ""; position: fixed; z-index: 2147483000;
              top: 0; left: 0; right: 0;
              height: var(--yama-native-header-height, 56px);
              pointer-events: none;
              background: radial-gradient(ellipse at 50% 120%, rgba(255,255,255,.065), transparent 75%),
                linear-gradient(155deg, rgba(24,34,41,.76), rgba(7,14,19,.82));
              -webkit-backdrop-filter: blur(24px) saturate(130%);
              backdrop-filter: blur(24px) saturate(130%);
              box-shadow: inset 0 1px 0 rgba(255,255,255,.10), 0 8px 24px rgba(0,0,0,.12);
              border-bottom: 1px solid rgba(255,255,255,.07);
            }
            html[data-yama-header-hidden]::before { display: none; }
            @supports not ((backdrop-filter: blur(1px)) or (-webkit-backdrop-filter: blur(1px))) {
              html::before { background: #0c171f; }
            }
            @media (prefers-reduced-transparency: reduce) {
              html::before { background: #0c171f; -webkit-backdrop-filter: none; backdrop-filter: none; }
            }
            /* Reserve native controls without shrinking the scrolling page viewport. */
            .overlay, .player-loading, .watch-overlay:not(.watch-inline) {
              top: var(--yama-native-header-height, 56px) !important;
              bottom: 0 !important;
            }
            .watch-overlay:not(.watch-inline) { height: auto !important; min-height: 0 !important; }
            .overlay .detail-panel, .overlay .catalogue-search-panel {
              max-height: calc(100dvh - var(--yama-native-header-height, 56px) - 16px) !important;
            }
            .player-episode-drawer {
              max-height: calc(100dvh - var(--yama-native-header-height, 56px) - 10px) !important;
            }
            .skip-to-content:focus { top: calc(var(--yama-native-header-height, 56px) + 20px) !important; }
            .maintenance-owner-notice { top: calc(var(--yama-native-header-height, 56px) + 12px) !important; }
            @media (min-width: 681px) {
              .overlay .detail-panel, .overlay .catalogue-search-panel {
                max-height: calc(100dvh - var(--yama-native-header-height, 56px) - 48px) !important;
              }
            }
            @media (min-width: 1024px) {
              .community-sidebar { top: calc(var(--yama-native-header-height, 56px) + 26px) !important; }
            }
            @media (max-height: 560px) and (orientation: landscape) and (max-width: 1100px) {
              .watch-overlay:not(.watch-inline) .watch-layout,
              .watch-overlay:not(.watch-inline) .player-stage,
              .watch-overlay:not(.watch-inline) .player-shell:not(:fullscreen) {
                height: calc(100dvh - var(--yama-native-header-height, 56px)) !important;
                min-height: 0 !important;
              }
            }
            /* Hide only scrollbar decoration; preserve touch/keyboard scrolling. */
            html, body, * { scrollbar-width: none !important; scrollbar-gutter: auto !important; }
            *::-webkit-scrollbar { width: 0 !important; height: 0 !important; display: none !important; }
            .catalogue-main > .catalogue-header { display: none !important; }
            .catalogue-main { padding-top: 0 !important; }
            .catalogue-hero, .browse-page { padding-top: 16px !important; }
            .catalogue-main > .cinema-announcement {
              position: relative !important; top: auto !important;
              left: auto !important; right: auto !important;
              margin: 12px 16px 0 !important; border-radius: 12px !important;
            }
            .community-page-header .brand-link,
            .community-top .community-brand,
            .community-top > :has(.community-brand),
            .community-top a[aria-label="Yama Watch"] { display: none !important; }
            .community-top {
              box-sizing: border-box; min-height: 56px !important;
              padding: 5px clamp(10px, 3vw, 24px) !important;
              margin: 0 auto !important; border-radius: 0 !important;
              display: grid !important;
              grid-template-columns: minmax(44px, 1fr) minmax(0, max-content) minmax(0, max-content) 44px !important;
              grid-template-areas: "back language account inbox" !important;
              align-items: center; gap: 6px 8px !important;
            }
            .community-top .community-back {
              grid-area: back; display: inline-flex; align-items: center;
              min-width: 44px; min-height: 44px; justify-self: start;
              padding-inline: 5px; border-radius: 10px; line-height: 1.4;
            }
            .community-top .community-back svg { width: 17px; height: 17px; flex: none; }
            .community-top .community-language { justify-self: stretch; }
            .community-top .community-language .interface-language { max-width: 100%; }
            .community-top .community-language select {
              min-height: 44px !important; max-width: 100%; width: auto;
              padding-inline: 8px 22px; border-radius: 10px;
            }
            .community-top .viewer-account-button {
              margin: 0 !important; max-width: 100%; min-height: 44px !important;
              border-radius: 10px; padding: 5px 9px; white-space: normal;
              overflow-wrap: anywhere; line-height: 1.35;
            }
            .community-top .community-bell {
              width: 44px !important; height: 44px !important; min-width: 44px !important;
              display: grid; place-items: center; padding: 0;
            }
            .community-top .community-bell > span,
            .community-top .community-back > :not(svg) {
              position: absolute; width: 1px; height: 1px;
              padding: 0; margin: -1px; overflow: hidden; clip-path: inset(50%);
              white-space: nowrap;
            }
            .community-top .community-bell .reply-count {
              position: absolute; top: 1px; right: 1px; min-width: 16px;
              margin: 0; padding: 1px 3px; font-size: 10px; line-height: 1.25;
            }
            .community-page-header {
              min-height: 44px !important; position: relative !important;
              justify-content: flex-start !important; padding: 0 16px !important;
            }
            .community-page-header > nav {
              display: flex !important; width: 100%;
              justify-content: space-between; gap: 12px;
            }
            .community-page-header > nav > a {
              display: inline-flex; align-items: center; min-height: 44px;
            }
            .viewer-account-dialog, .viewer-logout-dialog {
              --viewer-dialog-top: calc(var(--yama-native-header-height, 56px) + 8px) !important;
              inset-block-start: var(--viewer-dialog-top) !important;
              max-height: calc(100dvh - var(--viewer-dialog-top) - 12px) !important;
              overscroll-behavior: contain;
            }
            .viewer-account-page > .viewer-account-home { display: none !important; }
            .overlay .search-topline > :is(button, *:has(> button)) { flex-shrink: 0; }
            .overlay .search-topline button.icon-button { min-width: 44px; min-height: 44px; }
            .catalogue-main > .mobile-nav { padding-inline: max(4px, env(safe-area-inset-left, 0px)); }
            .catalogue-main > .mobile-nav > :is(a, button) { min-width: 0; min-height: 48px; }
            @media (min-width: 480px) {
              .community-top .community-back > :not(svg) {
                position: static; width: auto; height: auto; margin: 0;
                clip-path: none; white-space: normal;
              }
            }
            @media (max-width: 850px) {
              .community-page .community-layout {
                padding: 16px clamp(12px, 4vw, 24px) 28px !important;
                gap: 14px !important;
              }
              .community-page .community-sidebar h1 {
                font-size: clamp(1.25rem, 5.7vw, 1.65rem);
                line-height: 1.45; margin: 0 0 11px;
              }
              .community-sidebar nav { gap: 4px !important; padding: 4px; }
              .community-sidebar nav a {
                font-size: .875rem !important; min-height: 46px !important;
                padding: 5px 4px !important; line-height: 1.45 !important;
                border-radius: 8px !important;
                overflow-wrap: anywhere;
              }
              .community-sidebar nav a.active { box-shadow: none !important; }
              .community-sidebar nav :is(small, .room-number, svg) { display: none !important; }
              .community-page .community-room-heading {
                margin: 0 0 14px !important; padding: 0 !important; border-bottom: none;
              }
              .community-page .community-room-heading h2 {
                position: absolute; width: 1px; height: 1px; margin: -1px;
                overflow: hidden; clip-path: inset(50%); white-space: nowrap;
              }
              .community-page .community-room-heading p { font-size: .875rem; line-height: 1.65; }
              .community-page .discussion-compose { padding: 12px !important; border-radius: 14px; }
              .community-page .discussion-compose-identity { gap: 8px !important; }
              .community-page .discussion-compose-identity > div { min-width: 0; overflow-wrap: anywhere; }
              .community-page .discussion-compose textarea {
                min-height: 88px !important; resize: none; text-align: start;
              }
              .community-page .discussion-compose-footer { gap: 5px 12px !important; margin-top: 8px; }
              .community-page .discussion-compose-footer .discussion-check { min-height: 44px; }
              .community-page .discussion-compose-footer .discussion-count {
                direction: ltr; unicode-bidi: isolate; white-space: nowrap;
                margin-inline-start: auto;
                color: #b4bec8; font-variant-numeric: tabular-nums;
              }
              .community-page .discussion-compose-footer .discussion-send {
                width: 100%; justify-content: center; min-height: 46px;
              }
              .community-page .discussion-compose-footer .discussion-send:disabled {
                background: #293137; color: #b4bec8; opacity: 1;
              }
            }
            @media (max-width: 680px) {
              .catalogue-hero .hero-showcase { margin-top: 0 !important; }
            }
          `;
          document.head.appendChild(style);
          return true;
        }
        if (!install() && !window.__yamaLayoutPending) {
          window.__yamaLayoutPending = true;
          var observer = new MutationObserver(function () {
            if (install()) { observer.disconnect(); window.__yamaLayoutPending = false; }
          });
          observer.observe(document, {childList: true, subtree: true});
        }
        return true;
      })();
      """
      .replace("TITLE_PLAYBACK", TITLE_PLAYBACK);

  /**
   * Holds only static script builders, so the class is never instantiated.
   */
  private AppPageStyle() {}

  /** Keeps Android's typed language in the web app's stored/broadcast language contract. */
  static String playerLanguageScript(String language) {
    // JSONObject.quote wraps the result of DownloadPolicy.locale in double quotes and escapes
    // quotes, backslashes and control characters. The output is also a valid JavaScript string
    // literal, so it can be spliced into the script text as the value of var locale without
    // breaking out of it.
    String locale = JSONObject.quote(DownloadPolicy.locale(language));
    // The leading semicolon keeps this IIFE from being parsed as a call on whatever script text
    // precedes it. It acts only in the top frame, on the two exact https origins (so non-default
    // ports fail too), and only when TITLE_PLAYBACK holds. For example, /movies/abc?x=1&play=1
    // passes, /series/abc?play=1 fails because a bare series path needs a watch hash, and
    // /series/abc#watch=x&trailer=1 passes. The locale then goes to localStorage and to a Secure,
    // Lax, site-wide cookie, each inside its own try, so a blocked store still lets the
    // yama-interface-language event reach listeners.
    return ";(function(){"
        + "if(window.top!==window||!['https://yama.watch','https://www.yama.watch'].includes"
        + "(location.origin)||!(" + TITLE_PLAYBACK + "))return;"
        + "var locale=" + locale + ";"
        + "try{localStorage.setItem('yama:interface-language',locale);}catch{}"
        + "try{document.cookie='yama-interface-language='+locale"
        + "+'; Path=/; Max-Age=31536000; SameSite=Lax; Secure';}catch{}"
        + "window.dispatchEvent(new CustomEvent('yama-interface-language',{detail:locale}));"
        + "})();";
  }

  /** Sets the page's reserved native header height and hides its backdrop when the header is hidden. */
  static String headerVisibilityScript(boolean visible) {
    // Yields true once applied, or false outside the top frame, on a non-https or foreign host, on
    // a non-443 port, or before documentElement exists; nothing retries after false. Visible sets
    // the property to 56px and removes data-yama-header-hidden through toggleAttribute with force
    // false; hidden sets 0px and adds the attribute. SCRIPT's rules read that property, so hiding
    // collapses body padding and overlay offsets to zero, and the attribute removes the
    // html::before backdrop. The value is an inline style on the root, so it outlasts removal and
    // reinstallation of SCRIPT's style element.
    return "(function(){if(window.top!==window||location.protocol!=='https:'||"
        + "!['yama.watch','www.yama.watch'].includes(location.hostname)||"
        + "(location.port&&location.port!=='443')||!document.documentElement)return false;"
        + "var root=document.documentElement;"
        + "root.style.setProperty('--yama-native-header-height','"
        + (visible ? "56px" : "0px") + "');"
        + "root.toggleAttribute('data-yama-header-hidden',"
        + !visible + ");return true;})()";
  }
}
