package watch.yama.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (its name matches no surefire include): the program's start, run by AppLauncher.
 * It starts the stand-in site, launches NativeHomeActivity with the launcher intent as a phone
 * would, lets it load and writes what it shows as a PNG; with a link (-Dstart.link) it then opens
 * that link through the app's own deep-link handling and writes that screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
  @Test
  public void run() throws Exception {
    File shots = new File(System.getProperty("shots.dir", "target/shots"));
    String link = System.getProperty("start.link", "");
    ActivityController<NativeHomeActivity> controller =
        Site.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    NativeHomeActivity activity = controller.get();
    Site.settle(2500);
    shot(activity.getWindow().getDecorView(), new File(shots, "01-start.png"));
    if (!link.isEmpty()) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      Site.settle(2500);
      shot(activity.getWindow().getDecorView(), new File(shots, "02-link.png"));
    }
    System.out.println("start: wrote screenshots to " + shots.getAbsolutePath());
    controller.pause().stop().destroy();
  }

  static void shot(View view, File file) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
