/*
 * Supplies one static InputFilter for text fields; it checks only the newly inserted range from
 * start to end, never the text already in the field.
 */
package app.core;

import android.text.InputFilter;
import android.text.Spanned;

public abstract class CharTypeFilter {
    // Rejects input containing surrogates, non-spacing marks or other symbols (e.g. emoji)
    public static InputFilter specialCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));
                if (type == Character.SURROGATE || type == Character.NON_SPACING_MARK || type == Character.OTHER_SYMBOL) {
                    // Returning "" drops the whole inserted range, not just the offending
                    // character; returning null keeps the input as typed.
                    return "";
                }
            }
            return null;
        }
    };
}
