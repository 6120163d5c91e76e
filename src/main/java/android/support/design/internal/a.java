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
 * gravity f inside either the full view or its padded area.
 */
public class a extends LinearLayoutCompat
{

    private int f;
    protected boolean a_5;
    private Drawable c_4;
    private final Rect d_4;
    private final Rect e_4;
    /**
     * Set on a size change or a changed layout. draw() recomputes the foreground bounds only while
     * this is set, then clears it.
     */
    boolean b_4;

    public a(Context context)
    {
        this(context, null);
    }

    public a(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public a(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        d_4 = new Rect();
        e_4 = new Rect();
        // Default gravity, also used as the fallback when the attribute is absent.
        f = 119;
        a_5 = true;
        b_4 = false;
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, android.support.design.R.styleable.ForegroundLinearLayout, i, 0);
        f = typedarray.getInt(android.support.design.R.styleable.ForegroundLinearLayout_android_foregroundGravity, f);
        Drawable drawable = typedarray.getDrawable(android.support.design.R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null)
        {
            setForeground(drawable);
        }
        // When true (the default) the foreground spans the whole view, padding included. When
        // false it stays inside the padding.
        a_5 = typedarray.getBoolean(android.support.design.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        typedarray.recycle();
    }

    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (c_4 != null)
        {
            Drawable drawable = c_4;
            if (b_4)
            {
                b_4 = false;
                Rect rect = d_4;
                Rect rect1 = e_4;
                int i = getRight() - getLeft();
                int l = getBottom() - getTop();
                if (a_5)
                {
                    rect.set(0, 0, i, l);
                } else
                {
                    rect.set(getPaddingLeft(), getPaddingTop(), i - getPaddingRight(), l - getPaddingBottom());
                }
                // d_4 and e_4 are reused so that drawing allocates no Rect.
                Gravity.apply(f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect1);
                drawable.setBounds(rect1);
            }
            drawable.draw(canvas);
        }
    }

    public void drawableHotspotChanged(float f, float f1)
    {
        super.drawableHotspotChanged(f, f1);
        if (c_4 != null)
        {
            c_4.setHotspot(f, f1);
        }
    }

    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (c_4 != null && c_4.isStateful())
        {
            c_4.setState(getDrawableState());
        }
    }

    public Drawable getForeground()
    {
        return c_4;
    }

    public int getForegroundGravity()
    {
        return f;
    }

    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (c_4 != null)
        {
            c_4.jumpToCurrentState();
        }
    }

    protected void onLayout(boolean flag, int i, int l, int i1, int j1)
    {
        super.onLayout(flag, i, l, i1, j1);
        boolean flag1 = b_4;
        // The OR keeps a pending recompute from an earlier size change even when this layout
        // reports no change.
        b_4 = flag | flag1;
    }

    protected void onSizeChanged(int i, int l, int i1, int j1)
    {
        super.onSizeChanged(i, l, i1, j1);
        b_4 = true;
    }

    public void setForeground(Drawable drawable)
    {
        if (c_4 != drawable)
        {
            if (c_4 != null)
            {
                // Detach the old drawable so it can no longer invalidate or schedule work on this
                // view.
                c_4.setCallback(null);
                unscheduleDrawable(c_4);
            }
            c_4 = drawable;
            if (drawable != null)
            {
                // Needed so that draw() runs at all. With no foreground the view goes back to
                // skipping it.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                {
                    drawable.setState(getDrawableState());
                }
                if (f == 119)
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

    public void setForegroundGravity(int i)
    {
        // Compared before defaults are added, so a value that completes to the current one still
        // triggers requestLayout.
        if (f != i)
        {
            int l = i;
            // Whenever a mask group has no bits set, default bits are added, so a partial value is
            // completed before it is stored.
            if ((i & 0x800007) == 0)
            {
                l = i | 0x800003;
            }
            i = l;
            if ((l & 0x70) == 0)
            {
                i = l | 0x30;
            }
            f = i;
            if (f == 119 && c_4 != null)
            {
                Rect rect = new Rect();
                c_4.getPadding(rect);
            }
            requestLayout();
        }
    }

    protected boolean verifyDrawable(Drawable drawable)
    {
        // The foreground must be accepted here, or its invalidations and animations are ignored.
        return super.verifyDrawable(drawable) || drawable == c_4;
    }
}
