/*
 * TextView that reports itself as focused at all times and passes on only focus gains, for its own
 * view and for its window, so focus-dependent behaviour such as marquee scrolling continues.
 */
package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so marquee text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

  public ScrollingTextView( Context context, AttributeSet attrs ) {
    super( context, attrs );
  }

  public ScrollingTextView( Context context ) {
    super( context );
  }

  public ScrollingTextView( Context context, AttributeSet attrs, int defStyleAttr ) {
    super( context, attrs, defStyleAttr );
  }

  @Override
  public boolean isFocused() {
    // Constant true, whatever focus the view actually holds.
    return true;
  }

  @Override
  protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect ) {
    // Losing focus is never passed on, so TextView keeps acting as focused.
    if ( focused ) {
      super.onFocusChanged( focused, direction, previouslyFocusedRect );
    }
  }

  @Override
  public void onWindowFocusChanged( boolean hasWindowFocus ) {
    // Window focus loss is dropped in the same way; only gains reach TextView.
    if ( hasWindowFocus ) {
      super.onWindowFocusChanged( hasWindowFocus );
    }
  }
}
