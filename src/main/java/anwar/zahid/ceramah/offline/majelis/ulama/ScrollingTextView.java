/*
 * Makes a TextView behave as if it always has focus: isFocused always answers true, and losses of
 * view focus or window focus are dropped before TextView sees them.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView subclass that always reports that it's focused and ignores the
 * loss of focus, so that its text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollingTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean isFocused() {
        // TextView runs a marquee only while focused or selected, so answering true keeps a
        // marquee running without real focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            // Only focus gains reach TextView; a loss never does, so TextView's handling for
            // losing focus never runs.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            // Window-focus losses are dropped the same way, so leaving the window does not stop
            // the text.
            super.onWindowFocusChanged(focused);
        }
    }
}
