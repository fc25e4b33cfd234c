/*
 * Holds fixed attribute id arrays together with named position constants for indexing into them.
 * Array lengths differ: A and U have six entries, H and T have two, K has four, P has three, Q has
 * seven, R has ten, S has twelve and V has one. The index constants are plain positions and do no
 * bounds checks, so they must stay below the length of whichever array they index.
 */
package resources;

public abstract class AttributeIds {

    /**
     * Positions 0 to 5, which span the six entries of ATTRIBUTE_IDS_A or ATTRIBUTE_IDS_U.
     */
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;
    public static final int INDEX_THIRD = 2;
    public static final int INDEX_FOURTH = 3;
    public static final int INDEX_FIFTH = 4;
    public static final int INDEX_SIXTH = 5;

    /**
     * Positions 0 and 1, which fit the two-entry arrays H and T.
     */
    public static final int ALT_INDEX_FIRST = 0;
    public static final int ALT_INDEX_SECOND = 1;

    /**
     * Positions 0 to 3, which fit the four-entry ATTRIBUTE_IDS_K.
     */
    public static final int LAST_INDEX_FIRST = 0;
    public static final int LAST_INDEX_SECOND = 1;
    public static final int LAST_INDEX_THIRD = 2;
    public static final int LAST_INDEX_FOURTH = 3;

    public static final int[] ATTRIBUTE_IDS_A = {
        16843036, 16843156, 16843157,
        16843158, 16843532,
        16843533
    };
    public static final int[] ATTRIBUTE_IDS_H = { 16842960, 16843161 };
    public static final int[] ATTRIBUTE_IDS_K = {
        16843161, 16843849, 16843850, 16843851
    };
    public static final int[] ATTRIBUTE_IDS_P = {
        16843173, 16843551, 2130968622
    };

    public static final int[] ATTRIBUTE_IDS_Q = {
        2130968842, 2130968843, 2130968844, 2130968845, 2130968846,
        2130968847, 2130968848
    };
    public static final int[] ATTRIBUTE_IDS_R = {
        16844082, 16844083, 16844095, 16844143, 16844144,
        2130968840, 2130968849, 2130968850, 2130968851,
        2130969226
    };
    public static final int[] ATTRIBUTE_IDS_S = {
        16843165, 16843166, 16843169, 16843170,
        16843171, 16843172, 16843265,
        16843275, 16844048, 16844049,
        16844050, 16844051
    };

    public static final int[] ATTRIBUTE_IDS_T = { 16843173, 16844052 };
    /**
     * Holds the same six values as ATTRIBUTE_IDS_A, but as a separate array object.
     */
    public static final int[] ATTRIBUTE_IDS_U = {
        16843036, 16843156, 16843157,
        16843158, 16843532,
        16843533
    };

    /**
     * Has one entry, so only index 0 is valid.
     */
    public static final int[] ATTRIBUTE_IDS_V = { 16843161 };
}
