/*
 * Groups attribute id arrays with index constants that name positions inside them, for reading
 * values from a styled attribute set. Each index constant counts from 0 within the array whose
 * prefix it shares, so CHECK_BOX_SUMMARY_ON = 5 picks the sixth entry of ATTRS_CHECK_BOX. Entries
 * in every array are in ascending order and the indexes depend on that order, so inserting or
 * removing an entry shifts every later index. Arrays without index constants, such as ATTRS_THEME,
 * have no named positions here.
 */
package app.resource.ids;

public abstract class StyleableIds {

    /**
     * Two entries and no index constants.
     */
    public static final int[] ATTRS_BACKGROUND_STYLE = new int[] {
    16843534, 2130969080
    };

    /**
     * Six entries. Its first three ids also open ATTRS_SWITCH, and its entries 3 to 5 reappear
     * there at 5 to 7, so CHECK_BOX_SUMMARY_ON = 5 and SWITCH_SUMMARY_ON = 7 reach the same id.
     */
    public static final int[] ATTRS_CHECK_BOX = new int[] {
    16843247, 16843248, 16843249, 2130968780,
    2130969129, 2130969130
    };

    /**
     * Indexes 0 to 5 cover every entry of ATTRS_CHECK_BOX.
     */
    public static final int CHECK_BOX_ANDROID_SUMMARY_ON = 0;

    public static final int CHECK_BOX_ANDROID_SUMMARY_OFF = 1;

    public static final int CHECK_BOX_ANDROID_DISABLE_DEPENDENTS_STATE = 2;

    public static final int CHECK_BOX_DISABLE_DEPENDENTS_STATE = 3;

    public static final int CHECK_BOX_SUMMARY_OFF = 4;

    public static final int CHECK_BOX_SUMMARY_ON = 5;

    /**
     * Twelve entries, named by the DIALOG_ indexes 0 to 11 in order.
     */
    public static final int[] ATTRS_DIALOG = new int[] {
    16843250, 16843251, 16843252, 16843253,
    16843254, 16843255, 2130968773, 2130968774,
    2130968775, 2130968779, 2130969005, 2130969032
    };

    public static final int DIALOG_ANDROID_DIALOG_TITLE = 0;

    public static final int DIALOG_ANDROID_DIALOG_MESSAGE = 1;

    public static final int DIALOG_ANDROID_DIALOG_ICON = 2;

    public static final int DIALOG_ANDROID_POSITIVE_BUTTON_TEXT = 3;

    public static final int DIALOG_ANDROID_NEGATIVE_BUTTON_TEXT = 4;

    public static final int DIALOG_ANDROID_DIALOG_LAYOUT = 5;

    public static final int DIALOG_DIALOG_ICON = 6;

    public static final int DIALOG_DIALOG_LAYOUT = 7;

    public static final int DIALOG_DIALOG_MESSAGE = 8;

    public static final int DIALOG_DIALOG_TITLE = 9;

    public static final int DIALOG_NEGATIVE_BUTTON_TEXT = 10;

    public static final int DIALOG_POSITIVE_BUTTON_TEXT = 11;

    /**
     * Its only id is also the last entry of ATTRS_LIST: it is index 0 here but index 4 there, so
     * an index is valid only with its own array.
     */
    public static final int[] ATTRS_EDIT_TEXT = new int[] {
    2130969229
    };

    public static final int EDIT_TEXT_USE_SIMPLE_SUMMARY_PROVIDER = 0;

    /**
     * Five entries. The first four match ATTRS_MULTI_SELECT_LIST, so the LIST_ and
     * MULTI_SELECT_LIST_ indexes 0 to 3 agree.
     */
    public static final int[] ATTRS_LIST = new int[] {
    16842930, 16843256, 2130968811, 2130968812,
    2130969229
    };

    public static final int LIST_ANDROID_ENTRIES = 0;

    public static final int LIST_ANDROID_ENTRY_VALUES = 1;

    public static final int LIST_ENTRIES = 2;

    public static final int LIST_ENTRY_VALUES = 3;

    public static final int LIST_USE_SIMPLE_SUMMARY_PROVIDER = 4;

    public static final int[] ATTRS_MULTI_SELECT_LIST = new int[] {
    16842930, 16843256, 2130968811, 2130968812
    };

    public static final int MULTI_SELECT_LIST_ANDROID_ENTRIES = 0;

    public static final int MULTI_SELECT_LIST_ANDROID_ENTRY_VALUES = 1;

    public static final int MULTI_SELECT_LIST_ENTRIES = 2;

    public static final int MULTI_SELECT_LIST_ENTRY_VALUES = 3;

    /**
     * Thirty-six entries in nine rows of four, named by the PREFERENCE_ indexes 0 to 35 in the
     * same order.
     */
    public static final int[] ATTRS_PREFERENCE = new int[] {
    16842754, 16842765, 16842766, 16842994,
    16843233, 16843238, 16843240, 16843241,
    16843242, 16843243, 16843244, 16843245,
    16843246, 16843491, 16844124, 16844129,
    2130968617, 2130968619, 2130968770, 2130968771,
    2130968807, 2130968808, 2130968853, 2130968870,
    2130968875, 2130968890, 2130968903, 2130968907,
    2130969009, 2130969027, 2130969079, 2130969085,
    2130969095, 2130969128, 2130969203, 2130969235
    };

    public static final int PREFERENCE_ANDROID_ICON = 0;

    public static final int PREFERENCE_ANDROID_PERSISTENT = 1;

    public static final int PREFERENCE_ANDROID_ENABLED = 2;

    public static final int PREFERENCE_ANDROID_LAYOUT = 3;

    public static final int PREFERENCE_ANDROID_TITLE = 4;

    public static final int PREFERENCE_ANDROID_SELECTABLE = 5;

    public static final int PREFERENCE_ANDROID_KEY = 6;

    public static final int PREFERENCE_ANDROID_SUMMARY = 7;

    public static final int PREFERENCE_ANDROID_ORDER = 8;

    public static final int PREFERENCE_ANDROID_WIDGET_LAYOUT = 9;

    public static final int PREFERENCE_ANDROID_DEPENDENCY = 10;

    public static final int PREFERENCE_ANDROID_DEFAULT_VALUE = 11;

    public static final int PREFERENCE_ANDROID_SHOULD_DISABLE_VIEW = 12;

    public static final int PREFERENCE_ANDROID_FRAGMENT = 13;

    public static final int PREFERENCE_ANDROID_SINGLE_LINE_TITLE = 14;

    public static final int PREFERENCE_ANDROID_ICON_SPACE_RESERVED = 15;

    public static final int PREFERENCE_ALLOW_DIVIDER_ABOVE = 16;

    public static final int PREFERENCE_ALLOW_DIVIDER_BELOW = 17;

    public static final int PREFERENCE_DEFAULT_VALUE = 18;

    public static final int PREFERENCE_DEPENDENCY = 19;

    public static final int PREFERENCE_ENABLE_COPYING = 20;

    public static final int PREFERENCE_ENABLED = 21;

    public static final int PREFERENCE_FRAGMENT = 22;

    public static final int PREFERENCE_ICON = 23;

    public static final int PREFERENCE_ICON_SPACE_RESERVED = 24;

    public static final int PREFERENCE_IS_VISIBLE = 25;

    public static final int PREFERENCE_KEY = 26;

    public static final int PREFERENCE_LAYOUT = 27;

    public static final int PREFERENCE_ORDER = 28;

    public static final int PREFERENCE_PERSISTENT = 29;

    public static final int PREFERENCE_SELECTABLE = 30;

    public static final int PREFERENCE_SHOULD_DISABLE_VIEW = 31;

    public static final int PREFERENCE_SINGLE_LINE_TITLE = 32;

    public static final int PREFERENCE_SUMMARY = 33;

    public static final int PREFERENCE_TITLE = 34;

    public static final int PREFERENCE_WIDGET_LAYOUT = 35;

    /**
     * ATTRS_FRAGMENT and ATTRS_FRAGMENT_COMPAT hold the same four ids in separate arrays, with no
     * index constants.
     */
    public static final int[] ATTRS_FRAGMENT = new int[] {
    16842994, 16843049, 16843050, 2130968618
    };

    public static final int[] ATTRS_FRAGMENT_COMPAT = new int[] {
    16842994, 16843049, 16843050, 2130968618
    };

    /**
     * Three entries, but only indexes 1 and 2 are named; index 0 has no constant.
     */
    public static final int[] ATTRS_GROUP = new int[] {
    16843239, 2130968886, 2130969010
    };

    public static final int GROUP_INITIAL_EXPANDED_CHILDREN_COUNT = 1;

    public static final int GROUP_ORDERING_FROM_XML = 2;

    /**
     * Four entries, with constants for indexes 2 and 3 only.
     */
    public static final int[] ATTRS_IMAGE_VIEW = new int[] {
    16843039, 16843040, 2130968994, 2130968996
    };

    public static final int IMAGE_VIEW_MAX_HEIGHT = 2;

    public static final int IMAGE_VIEW_MAX_WIDTH = 3;

    /**
     * Seventeen entries, none of them named here.
     */
    public static final int[] ATTRS_THEME = new int[] {
    2130968685, 2130968776, 2130968800, 2130968803,
    2130969033, 2130969034, 2130969035, 2130969036,
    2130969037, 2130969038, 2130969039, 2130969040,
    2130969041, 2130969042, 2130969077, 2130969133,
    2130969134
    };

    /**
     * Seven entries; indexes 1 to 6 are named and index 0 is not.
     */
    public static final int[] ATTRS_SEEK_BAR = new int[] {
    16842994, 16843062, 2130968612, 2130968999,
    2130969076, 2130969089, 2130969227
    };

    public static final int SEEK_BAR_ANDROID_MAX = 1;

    public static final int SEEK_BAR_ADJUSTABLE = 2;

    public static final int SEEK_BAR_MIN = 3;

    public static final int SEEK_BAR_INCREMENT = 4;

    public static final int SEEK_BAR_SHOW_VALUE = 5;

    public static final int SEEK_BAR_UPDATES_CONTINUOUSLY = 6;

    /**
     * Ten entries, each named by a SWITCH_ index from 0 to 9.
     */
    public static final int[] ATTRS_SWITCH = new int[] {
    16843247, 16843248, 16843249, 16843627,
    16843628, 2130968780, 2130969129, 2130969130,
    2130969137, 2130969138
    };

    public static final int SWITCH_ANDROID_SUMMARY_ON = 0;

    public static final int SWITCH_ANDROID_SUMMARY_OFF = 1;

    public static final int SWITCH_ANDROID_DISABLE_DEPENDENTS_STATE = 2;

    public static final int SWITCH_ANDROID_SWITCH_TEXT_ON = 3;

    public static final int SWITCH_ANDROID_SWITCH_TEXT_OFF = 4;

    public static final int SWITCH_DISABLE_DEPENDENTS_STATE = 5;

    public static final int SWITCH_SUMMARY_OFF = 6;

    public static final int SWITCH_SUMMARY_ON = 7;

    public static final int SWITCH_SWITCH_TEXT_OFF = 8;

    public static final int SWITCH_SWITCH_TEXT_ON = 9;

    /**
     * Holds the same ten ids in the same order as ATTRS_SWITCH, so each SWITCH_COMPAT_ index
     * equals the SWITCH_ index of the same name; for example, both SUMMARY_ON constants are 7.
     */
    public static final int[] ATTRS_SWITCH_COMPAT = new int[] {
    16843247, 16843248, 16843249, 16843627,
    16843628, 2130968780, 2130969129, 2130969130,
    2130969137, 2130969138
    };

    public static final int SWITCH_COMPAT_ANDROID_SUMMARY_ON = 0;

    public static final int SWITCH_COMPAT_ANDROID_SUMMARY_OFF = 1;

    public static final int SWITCH_COMPAT_ANDROID_DISABLE_DEPENDENTS_STATE = 2;

    public static final int SWITCH_COMPAT_ANDROID_SWITCH_TEXT_ON = 3;

    public static final int SWITCH_COMPAT_ANDROID_SWITCH_TEXT_OFF = 4;

    public static final int SWITCH_COMPAT_DISABLE_DEPENDENTS_STATE = 5;

    public static final int SWITCH_COMPAT_SUMMARY_OFF = 6;

    public static final int SWITCH_COMPAT_SUMMARY_ON = 7;

    public static final int SWITCH_COMPAT_SWITCH_TEXT_OFF = 8;

    /**
     * The last index, 9, points at the final entry of the ten-entry array.
     */
    public static final int SWITCH_COMPAT_SWITCH_TEXT_ON = 9;
}
