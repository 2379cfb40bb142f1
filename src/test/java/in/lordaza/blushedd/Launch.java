package in.lordaza.blushedd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way a phone's launcher does: loads the server data of stubs/data, fires the
 * MAIN/LAUNCHER intent at the manifest's launcher activity, follows every activity the app starts,
 * runs the main looper, then prints the screen reached and saves its picture. Not part of the
 * default test run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        StubData.load();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);

        ActivityController<? extends Activity> current = null;
        int quiet = 0;
        // 100 ms of app time a step; stop 10 s after the last activity started (60 s at most)
        for (int step = 0; step < 600 && quiet < 100; step++, quiet++) {
            if (intent != null) {
                if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    System.out.println("LEAVES THE APP: " + intent);
                } else {
                    System.out.println("START " + intent.getComponent().getClassName());
                    if (current != null)
                        current.pause().stop();
                    current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup();
                    quiet = 0;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10); // lets background threads (image decoding) deliver to the main looper
            intent = shadowOf(app).getNextStartedActivity();
        }

        Activity activity = current.get();
        System.out.println("SCREEN " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DIALOG");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());

        // the picture shows the window, made as tall as the content its scrolling view hides
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth(), height = decor.getHeight() + hidden(decor);
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/launch.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PICTURE " + png.getAbsolutePath() + " " + width + "x" + height);
    }

    /** The height of content that a visible scrolling view (one child) hides below its bottom. */
    private static int hidden(View view) {
        if (!(view instanceof ViewGroup) || view.getVisibility() != View.VISIBLE)
            return 0;
        ViewGroup group = (ViewGroup) view;
        if (view.canScrollVertically(1) && group.getChildCount() == 1)
            return group.getChildAt(0).getHeight() + view.getPaddingTop() + view.getPaddingBottom() - view.getHeight();
        int most = 0;
        for (int i = 0; i < group.getChildCount(); i++)
            most = Math.max(most, hidden(group.getChildAt(i)));
        return most;
    }

    /** Visible texts, [buttons] and loaded [picture]s, in the order of the view tree. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            System.out.println("  " + (view instanceof Button || view.isClickable() ? "[" + text + "]" : text));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            System.out.println("  [picture" + (view.getContentDescription() != null ? " " + view.getContentDescription() : "") + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
