package com.welletec.devocionales.cristianos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Start the app" under Robolectric: launches the launcher activity with the device host and the
 * stand-in podcast host running, lets the playlist manager finish, prints the visible view tree and
 * writes a PNG of the window. With -Dapp.episode=N it then taps row N and shows the episode screen.
 * Run with: mvn -q test-compile exec:java (plain `mvn test` skips it by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        DeviceHost device = new DeviceHost();
        try {
            Activity activity = Robolectric.buildActivity(Podcast_1614786984_651549828a.class).setup().get();
            device.settle();
            String episode = System.getProperty("app.episode");
            if (episode != null) {
                RecyclerView list = activity.findViewById(R.id.recycler);
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1600);
                list.findViewHolderForAdapterPosition(Integer.parseInt(episode)).itemView.performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(Podcast_1614786984_651549828a_Episode.class, next).setup().get();
                device.settle();
            }
            dump(activity.getWindow().getDecorView(), "");
            File png = new File(System.getProperty("app.png", "target/screenshots/app.png"));
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(png)) {
                capture(activity).compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            device.close();
        }
    }

    /** The activity window plus any showing dialog, drawn into one Bitmap. */
    static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                int[] at = new int[2];
                dv.getLocationOnScreen(at);
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate(at[0], at[1]);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String extra = "";
        if (v instanceof TextView) {
            extra = " text=\"" + ((TextView) v).getText() + "\"";
        } else if (v instanceof RecyclerView) {
            extra = " items=" + ((RecyclerView) v).getAdapter().getItemCount();
        }
        System.out.println(indent + v.getClass().getSimpleName() + " [" + v.getWidth() + "x" + v.getHeight() + "]" + extra);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Plain main: JUnitCore runs the one Robolectric "test" above, then exits. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main thread is not a daemon: without exit() the JVM would wait forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
