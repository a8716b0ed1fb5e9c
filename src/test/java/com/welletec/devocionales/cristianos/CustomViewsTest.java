/*
 * Checks two custom views of the app against real rendering: the three scrim-inset layouts and the
 * episode row's title. Once window insets arrive, each layout is expected to paint the inset
 * strips in its insetForeground colour over the child and leave the rest of the child visible. The
 * title is expected to stay focused, and so keep its marquee running, after focus moves to another
 * view. NATIVE graphics mode makes draw produce real pixels, so pixel reads what the layout
 * actually painted.
 */
package com.welletec.devocionales.cristianos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's own views: the scrim layouts and the marquee title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * Themed with the app's theme, so the custom attribute and the row layout resolve as they do
     * in the app.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void scrimLayoutsPaintOnlyTheInsetStrips() {
        // Opaque red, expected only in the inset strips.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (ViewGroup layout : new ViewGroup[]{new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)}) {
            View content = new View(context);
            content.setBackgroundColor(Color.BLUE);
            layout.addView(content, new ViewGroup.LayoutParams(100, 100));
            int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            layout.measure(exactly, exactly);
            layout.layout(0, 0, 100, 100);
            String name = layout.getClass().getSimpleName();
            assertEquals(name, Color.BLUE, pixel(layout, 50, 5)); // no scrim before insets arrive

            // Insets of 10 left, 20 top, 0 right and 30 bottom on a 100 by 100 view give strips at
            // y < 20, x < 10 and y >= 70, with no right strip.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 0, 30)).build());
            // The insets are painted over, not turned into padding, so the child stays at the top.
            assertEquals(name, 0, layout.getPaddingTop());
            // One point in each of the top, left and bottom strips.
            for (int[] xy : new int[][]{{50, 5}, {5, 50}, {50, 85}}) {
                assertEquals(name, Color.RED, pixel(layout, xy[0], xy[1]));
            }
            // The centre, a point just inside the top-left corner, the right edge (no right inset)
            // and a point just above the bottom strip keep the child's blue.
            for (int[] xy : new int[][]{{50, 50}, {15, 25}, {95, 50}, {50, 65}}) {
                assertEquals(name, Color.BLUE, pixel(layout, xy[0], xy[1]));
            }
        }
    }

    private static int pixel(View view, int x, int y) {
        // Each call draws the whole view into a fresh bitmap the size of the layout and reads one
        // pixel from it.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void episodeTitleKeepsScrollingWhenFocusMovesOn() {
        ViewGroup row = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.episode_row, null);
        TextView title = row.findViewById(R.id.episode_title);
        Button other = new Button(context);
        row.addView(other);
        // The button must be focusable in touch mode, or requestFocus would not move focus away
        // from the title.
        other.setFocusableInTouchMode(true);
        other.requestFocus();
        assertTrue(title instanceof ScrollingTextView);
        // The title still reports focus after focus moved on, which keeps the marquee scrolling.
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
    }
}
