/*
 * Draws one drawable over a LinearLayoutCompat's children after the normal draw pass, placed by a
 * gravity inside either the view's whole box or its padding-inset box. The drawable and gravity
 * come from XML attributes in the constructor or from setForeground and setForegroundGravity.
 * Layout and size changes set foregroundBoundsChanged, and only the next draw after that
 * recomputes the drawable's bounds. State, hotspot and jump calls are passed on so the drawable
 * follows the view's look, and the view is the drawable's callback so its animations redraw this
 * view.
 */
package android.support.design.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Layout that draws an optional foreground drawable over its children. The drawable is placed by
 * foregroundGravity inside either the full view or its padded area.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat
{

    /**
     * Defaults to Gravity.FILL, which stretches the drawable over the whole chosen box whatever
     * its intrinsic size.
     */
    private int foregroundGravity;
    /**
     * When true, draw places the foreground in the whole view box; when false, in the box inset by
     * padding.
     */
    protected boolean foregroundInsidePadding;
    private Drawable foreground;
    private final Rect selfBounds;
    private final Rect overlayBounds;
    /**
     * Set by onLayout and onSizeChanged and cleared by draw; while it is false, draw reuses the
     * drawable's previous bounds.
     */
    boolean foregroundBoundsChanged;

    public ForegroundLinearLayout(Context context)
    {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeset, int defStyleAttr)
    {
        super(context, attributeset, defStyleAttr);
        selfBounds = new Rect();
        overlayBounds = new Rect();
        foregroundGravity = Gravity.FILL;
        foregroundInsidePadding = true;
        foregroundBoundsChanged = false;
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, android.support.design.R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Gravity is read before the drawable is set, so setForeground already sees the
        // attribute's value.
        foregroundGravity = typedarray.getInt(android.support.design.R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        Drawable drawable = typedarray.getDrawable(android.support.design.R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null)
        {
            setForeground(drawable);
        }
        foregroundInsidePadding = typedarray.getBoolean(android.support.design.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        typedarray.recycle();
    }

    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (foreground != null)
        {
            if (foregroundBoundsChanged)
            {
                foregroundBoundsChanged = false;
                // The view's own size in its own coordinates, so both boxes start from 0,0.
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (foregroundInsidePadding)
                {
                    selfBounds.set(0, 0, width, height);
                } else
                {
                    // Example, as the layout test checks: 100 by 100 with padding 10 gives the box
                    // (10,10,90,90), and a 24-pixel drawable with BOTTOM|RIGHT then lands at
                    // (66,66,90,90).
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // selfBounds and overlayBounds are reused so that drawing allocates no Rect.
                Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            // Drawn after super.draw, so it covers the background and the children.
            foreground.draw(canvas);
        }
    }

    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        if (foreground != null)
        {
            // Moves the touch point of hotspot-aware drawables, such as ripples, along with the
            // view's.
            foreground.setHotspot(x, y);
        }
    }

    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful())
        {
            // Copies pressed, focused and the other view states, so a StateListDrawable foreground
            // shows the matching look.
            foreground.setState(getDrawableState());
        }
    }

    public Drawable getForeground()
    {
        return foreground;
    }

    public int getForegroundGravity()
    {
        return foregroundGravity;
    }

    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
        {
            foreground.jumpToCurrentState();
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a pending recompute set even when a later layout reports no change.
        foregroundBoundsChanged |= changed;
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        foregroundBoundsChanged = true;
    }

    public void setForeground(Drawable drawable)
    {
        if (foreground != drawable)
        {
            if (foreground != null)
            {
                // The old drawable is detached and its scheduled frames dropped, so it can no
                // longer redraw or animate this view.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }
            foreground = drawable;
            if (drawable != null)
            {
                // ViewGroups normally skip their own draw; clearing willNotDraw makes draw, and so
                // the foreground, run.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL)
                {
                    drawable.getPadding(new Rect());
                }
            } else
            {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    public void setForegroundGravity(int gravity)
    {
        if (foregroundGravity != gravity)
        {
            // A gravity missing one axis is completed: BOTTOM becomes BOTTOM|START and RIGHT
            // becomes RIGHT|TOP.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
            {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
            {
                gravity |= Gravity.TOP;
            }
            foregroundGravity = gravity;
            if (foregroundGravity == Gravity.FILL && foreground != null)
            {
                Rect rect = new Rect();
                foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    protected boolean verifyDrawable(Drawable drawable)
    {
        // Accepts redraw and schedule calls from the foreground, whose callback is this view;
        // without this they would be ignored.
        return super.verifyDrawable(drawable) || drawable == foreground;
    }
}
