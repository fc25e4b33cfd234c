/*
 * Groups constant integer arrays of attribute identifiers by widget kind, alongside small state
 * and mode index constants.
 */
package ids;

public abstract class StyleableIds {
    /**
     * STATE values run from 0 to 2 and MODE values from 0 to 1, so the two overlap and can't be
     * told apart as plain ints.
     */
    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;
    public static final int STATE_THIRD = 2;
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int[] compoundAttrs = { 16843173, 16843551, 2130968622 };
    public static final int[] buttonAttrs = { 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848 };
    public static final int[] editTextAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968840, 2130968849, 2130968850, 2130968851, 2130969226 };
    public static final int[] frameAttrs = { 16842755, 16842960, 16842961 };
    public static final int[] linearAttrs = { 16842755, 16842961 };
    public static final int[] textAppearanceAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] toolbarAttrs = { 16843173, 16844052 };
}
