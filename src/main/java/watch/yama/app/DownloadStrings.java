/*
 * Supplies the download screen's user-facing text in three languages, choosing among them by the
 * locale value that `DownloadPolicy.locale` derives from the given language. Every text method
 * passes three fixed strings to `word`, which picks one by that stored locale. The two methods
 * that take arguments build text instead: `language` turns a track's language code into a display
 * name, and `status` maps a download state key to a message.
 */
package watch.yama.app;

import java.util.Locale;

final class DownloadStrings {
  final String locale;
  DownloadStrings(String language) { locale = DownloadPolicy.locale(language); }

  /**
   * Only the exact values "en" and "fa-AF" select the first and third arguments. Any other locale
   * value, including an unexpected one, falls through to the second argument.
   */
  String word(String en, String ps, String fa) { return "en".equals(locale) ? en : "fa-AF".equals(locale) ? fa : ps; }
  String title() { return word("Download", "ډاونلوډ", "دانلود"); }
  String loading() { return word("Checking available qualities…", "شته کیفیتونه کتل کېږي…", "بررسی کیفیت‌های موجود…"); }
  String unavailable() { return word("This host could not provide a download. Try again later or watch the video online.", "دې کوربه ډاونلوډ ور نه کړ. وروسته بیا هڅه وکړئ یا ویډیو آنلاین وګورئ.", "این میزبان دانلود را فراهم نکرد. بعداً تلاش کنید یا ویدیو را آنلاین ببینید."); }
  String quality() { return word("Quality", "کیفیت", "کیفیت"); }
  String audio() { return word("Audio", "غږ", "صدا"); }
  String subtitles() { return word("Subtitles", "فرعي لیکنې", "زیرنویس"); }
  String format() { return word("File format", "د فایل بڼه", "فرمت فایل"); }
  String mode() { return word("Save", "خوندي کول", "ذخیره"); }
  String video() { return word("Video and audio", "ویډیو او غږ", "ویدیو و صدا"); }
  String videoOnly() { return word("Video only (no audio)", "یوازې ویډیو (بې غږه)", "فقط ویدیو (بدون صدا)"); }
  String audioOnly() { return word("Audio only", "یوازې غږ", "فقط صدا"); }
  String original() { return word("Default", "اصلي", "پیش‌فرض"); }

  /**
   * Builds the label for an audio or subtitle track from its language code, shown in the screen's
   * own locale.
   */
  String language(String code) {
    // An empty code is the track with no language set, so it gets the localized "Default" label.
    if (code.isEmpty()) return original();
    // Underscores become hyphens so codes written like "pt_BR" parse as the language tag "pt-BR".
    // With locale "en", this code then displays as "Portuguese (Brazil)".
    Locale language = Locale.forLanguageTag(code.replace('_', '-'));
    // If the tag does not parse to a language, the raw code is shown rather than an empty name.
    if (language.getLanguage().isEmpty()) return code;
    return language.getDisplayName(Locale.forLanguageTag(locale));
  }

  String none() { return word("None", "هېڅ", "هیچ"); }
  String folder() { return word("Choose save folder", "د خوندي کولو پوښۍ وټاکئ", "انتخاب پوشهٔ ذخیره"); }
  String changeFolder() { return word("Change save folder", "د خوندي کولو پوښۍ بدله کړئ", "تغییر پوشهٔ ذخیره"); }
  String folderDenied() { return word("Choose a folder Android can save to.", "داسې پوښۍ وټاکئ چې انډرایډ پکې فایل خوندي کولای شي.", "پوشه‌ای را انتخاب کنید که اندروید بتواند در آن فایل ذخیره کند."); }
  String remove() { return word("Remove from list", "له لېست څخه لرې کول", "حذف از فهرست"); }
  String openFolder() { return word("Open folder", "پوښۍ پرانیزئ", "باز کردن پوشه"); }
  String openFile() { return word("Open saved file", "خوندي شوی فایل پرانیزئ", "باز کردن فایل ذخیره‌شده"); }
  String openFailed() { return word("Open the file from your chosen folder in Files.", "فایل په فایلونو کې له خپلې ټاکلې پوښۍ څخه پرانیزئ.", "فایل را از پوشهٔ انتخابی در برنامهٔ فایل‌ها باز کنید."); }
  String startFailed() { return word("Could not start the download. Check the format and save folder, then try again.", "ډاونلوډ پیل نه شو. د فایل بڼه او پوښۍ وګورئ او بیا هڅه وکړئ.", "دانلود شروع نشد. فرمت و پوشهٔ ذخیره را بررسی کنید و دوباره تلاش کنید."); }
  String start() { return word("Start download", "ډاونلوډ پیلول", "شروع دانلود"); }
  String retry() { return word("Retry", "بیا هڅه", "تلاش دوباره"); }
  String cancel() { return word("Cancel", "بندول", "لغو"); }
  /**
   * Only exactly 1 takes the singular text. Zero and every other count take the plural form, with
   * the number joined into the string.
   */
  String activeDownloads(int count) {
    if (count == 1) return word("1 active download", "۱ روان ډاونلوډ", "۱ دانلود فعال");
    return word(count + " active downloads", count + " روان ډاونلوډونه", count + " دانلود فعال");
  }
  String downloads() { return word("Downloads", "ډاونلوډونه", "دانلودها"); }
  String hint() { return word("Downloads use your phone’s internet and storage. Subtitles are saved beside the video.", "ډاونلوډ د موبایل انټرنېټ او ځای کاروي. فرعي لیکنې د ویډیو ترڅنګ خوندي کېږي.", "دانلود از اینترنت و حافظهٔ گوشی شما استفاده می‌کند. زیرنویس کنار ویدیو ذخیره می‌شود."); }

  /**
   * Matching is exact and case-sensitive, and a null status throws. Any key not listed, such as an
   * in-progress state, gets the "Downloading" message.
   */
  String status(String status) {
    switch (status) {
      case "queued": return word("Waiting for a download slot", "د ډاونلوډ وار ته په تمه دی", "در صف دانلود");
      case "saving": return word("Saving file…", "فایل خوندي کېږي…", "ذخیرهٔ فایل…");
      case "complete": return word("Saved to your chosen folder", "ستاسو په ټاکلې پوښۍ کې خوندي شو", "در پوشهٔ انتخابی ذخیره شد");
      case "failed": return word("Download failed. Check the connection, free space and folder access, then retry.", "ډاونلوډ ناکام شو. اړیکه، تش ځای او پوښۍ ته لاسرسی وګورئ او بیا هڅه وکړئ.", "دانلود ناکام شد. اتصال، فضای خالی و دسترسی پوشه را بررسی کنید و دوباره تلاش کنید.");
      case "cancelled": return word("Download cancelled", "ډاونلوډ بند شو", "دانلود لغو شد");
      case "interrupted": return word("Download interrupted. Retry to resume available partial files.", "ډاونلوډ ودرېد. د شته نیمګړو فایلونو د دوام لپاره بیا هڅه وکړئ.", "دانلود متوقف شد. برای ادامهٔ فایل‌های نیمه‌کاره دوباره تلاش کنید.");
      default: return word("Downloading on this phone…", "په دې موبایل کې ډاونلوډېږي…", "دانلود در این گوشی…");
    }
  }
}
