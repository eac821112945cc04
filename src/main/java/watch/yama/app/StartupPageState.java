/*
 * Holds a JavaScript check for whether the page has finished loading.
 */
package watch.yama.app;

final class StartupPageState {
  /**
   * False outside the top frame or off https on the listed hosts and port; otherwise true once the
   * body has children and no .catalogue-loading element remains.
   */
  static final String SCRIPT =
      "(function () {\n" +
      "  if (window.top !== window || location.protocol !== 'https:' ||\n" +
      "      !['yama.watch', 'www.yama.watch'].includes(location.hostname) ||\n" +
      "      (location.port && location.port !== '443')) return false;\n" +
      "  return document.readyState !== 'loading' && !!document.body &&\n" +
      "    document.body.childElementCount > 0 && !document.querySelector('.catalogue-loading');\n" +
      "})();\n";

  private StartupPageState() {}
}
