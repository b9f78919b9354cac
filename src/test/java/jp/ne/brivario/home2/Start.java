/*
 * Runs the app once under Robolectric with native graphics on a screen 411 dp wide and 891 dp
 * high. It starts the app as a launcher would, builds the home MainActivity visible, and prints
 * every visible non-empty text depth-first through its view tree. It then draws the decor view
 * into an ARGB_8888 bitmap and saves it as a PNG under target. It asserts nothing, so it passes
 * whenever the screen builds and the file can be written.
 */
package jp.ne.brivario.home2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.ne.brivario.home2.activity.MainActivity;
import jp.ne.brivario.home2.activity.StarterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as the launcher would, prints the home screen's texts and saves its picture
 * to target/home.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Activity starter = Robolectric.buildActivity(StarterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent home = shadowOf(starter).getNextStartedActivity();
        // visible() attaches the window and lays it out, so the decor view has a real width and
        // height; createBitmap would throw on zero.
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().visible().get();
        View root = main.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so button labels print along with plain texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
