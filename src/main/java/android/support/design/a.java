package android.support.design;

public final class a
{

    /**
     * Styleable tables. Each ForegroundLinearLayout_* constant is an index into the
     * ForegroundLinearLayout array of attribute ids, as aapt generates them in R.styleable.
     */
    public static final class j
    {

        public static final int ForegroundLinearLayout[] = {
            0x01010109, 0x01010200, 0x7f010000
        };
        public static final int ForegroundLinearLayout_android_foreground = 0;
        public static final int ForegroundLinearLayout_android_foregroundGravity = 1;
        public static final int ForegroundLinearLayout_foregroundInsidePadding = 2;
    }

}
