/*
 * Holds resource constants: two font-family attribute arrays, index constants that point into
 * them, and view id values.
 */
package android.support.a;

public final class a
{

    /**
     * Each FontFamily_ or FontFamilyFont_ int is a position in the array with the same prefix. For
     * example, FontFamilyFont_fontStyle = 4 selects the fifth value of FontFamilyFont, and
     * FontFamilyFont_android_fontWeight = 1 selects the second.
     */
    public static final class styleable
    {

        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * There are six entries, one for each FontFamily_ index from 0 to 5. Reordering this array
         * without renumbering those indexes would make each index select a different attribute.
         */
        public static final int FontFamily[] = {
            2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750
        };
        /**
         * Like FontFamily, this array has six entries matched by the six FontFamilyFont_ indexes,
         * so its order and those numbers must change together.
         */
        public static final int FontFamilyFont[] = {
            16844082, 16844083, 16844095, 2130968743, 2130968751, 2130968752
        };
    }

    /**
     * View ids. Each value here equals the same-named id in android.support.transition.R.id, so
     * both must change together.
     */
    public static final class id
    {

        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296280;
        public static final int actions = 2131296281;
        public static final int async = 2131296288;
        public static final int blocking = 2131296293;
        public static final int chronometer = 2131296315;
        public static final int forever = 2131296350;
        public static final int icon = 2131296357;
        public static final int icon_group = 2131296358;
        public static final int info = 2131296361;
        public static final int italic = 2131296365;
        public static final int line1 = 2131296371;
        public static final int line3 = 2131296372;
        public static final int normal = 2131296386;
        public static final int notification_background = 2131296388;
        public static final int notification_main_column = 2131296389;
        public static final int notification_main_column_container = 2131296390;
        public static final int right_icon = 2131296411;
        public static final int right_side = 2131296412;
        public static final int tag_transition_group = 2131296462;
        public static final int text = 2131296463;
        public static final int text2 = 2131296464;
        public static final int time = 2131296470;
        public static final int title = 2131296475;
    }

}
