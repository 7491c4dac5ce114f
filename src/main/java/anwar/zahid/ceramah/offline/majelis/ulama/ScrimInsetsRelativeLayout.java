/*
 * Paints a drawable over the window insets around a RelativeLayout's content: top and bottom
 * strips span the width, and start and end strips fill the height between them. initScrim reads
 * the drawable and disables drawing. fitSystemWindows keeps the insets, enables drawing only when
 * a drawable exists and posts a redraw. draw paints the strips after the normal content. The
 * drawable's callback points at this view only while the view is attached.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;

    /**
     * Null until fitSystemWindows first runs; draw skips the strips while it is null.
     */
    private Rect insets;
    /**
     * Shared by all four strips so no Rect is allocated per frame.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsChangedListener insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Initializes this view for the given attribute set and style.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so one attribute configures all the scrim
        // layouts.
        TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (styledAttributes != null) {
            scrimDrawable = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
            // Drawing stays off until fitSystemWindows provides insets to paint.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Cancels the scroll offset so the strips stay fixed to the view's edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, w, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, h - insets.bottom, w, h);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Start
            scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);

            // Side strips stop at insets.top and h - insets.bottom, so the corners belong only to
            // the top and bottom strips. For example, with h 1920, top 63 and bottom 126, this
            // strip covers 63 to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // End
            scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);

            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Returns the canvas to its state before the translate.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets an animating drawable ask this view to redraw.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Unlinks the drawable from this view after it leaves the window.
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes. This layout does not invoke it.
     */
    public void setOnInsetsCallback(OnInsetsChangedListener callback) {
        insetsCallback = callback;
    }

    /**
     * Callback type for inset changes; it declares no methods.
     */
    public static interface OnInsetsChangedListener {

    }
}
