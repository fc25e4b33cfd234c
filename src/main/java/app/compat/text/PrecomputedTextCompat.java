/*
 * Holds text layout parameters (paint, text direction, break strategy and hyphenation frequency)
 * in Params, which is built through a Builder whose defaults depend on the API level. On API 29
 * and up, each Params also wraps a platform PrecomputedText.Params; below that, the wrapped field
 * is null and only the copied values exist. Comparison, hashing and toString read only the paint
 * attributes that the running API level exposes. As a result, two Params differing only in, say,
 * letter spacing compare equal below API 21 but unequal from API 21 on. The outer abstract class
 * implements Spannable, and Params is the only member it declares here.
 */
package app.compat.text;

import androidx.core.util.ObjectsCompat;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

public abstract class PrecomputedTextCompat implements Spannable
{
    /**
     * Text layout parameters: paint, text direction, break strategy and hyphenation frequency.
     */
    public static final class Params
    {
        private final TextPaint paint;
        private final TextDirectionHeuristic textDirection;
        private final int breakStrategy;
        private final int hyphenationFrequency;
        /**
         * Package-private and set only when SDK_INT is at least 29; otherwise it is null.
         */
        final android.text.PrecomputedText.Params params;

        /**
         * Builder class for creating {@link PrecomputedTextCompat.Params}.
         */
        public static class Builder
        {
            private final TextPaint paint;
            private TextDirectionHeuristic textDirection;
            private int breakStrategy;
            private int hyphenationFrequency;

            /**
             * On API 23 and up, the defaults are high-quality breaking with normal hyphenation;
             * below that, simple breaking with no hyphenation. Text direction defaults to
             * first-strong with a left-to-right fallback on every level.
             */
            public Builder(TextPaint paint)
            {
                this.paint = paint;

                if (Build.VERSION.SDK_INT >= 23)
                {
                    breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                }
                else
                {
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
                    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
                }

                textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            /**
             * b sets the break strategy, c the hyphenation frequency and d the text direction.
             * Each overwrites the default and returns the same builder, so calls can be chained
             * before a.
             */
            public Builder b(int strategy)
            {
                breakStrategy = strategy;
                return this;
            }

            public Builder c(int frequency)
            {
                hyphenationFrequency = frequency;
                return this;
            }

            public Builder d(TextDirectionHeuristic textDir)
            {
                textDirection = textDir;
                return this;
            }

            /**
             * Goes through the package-private constructor, which also builds the platform params
             * on API 29 and up.
             */
            public Params a()
            {
                return new Params(paint, textDirection, breakStrategy, hyphenationFrequency);
            }
        }

        /**
         * Copies the four values out of a platform Params. The platform object itself is kept only
         * on API 29 and up, so on lower levels params stays null even though one was passed in.
         */
        public Params(PrecomputedText.Params params)
        {
            paint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();

            this.params = (Build.VERSION.SDK_INT >= 29) ? params : null;
        }

        Params (android.text.TextPaint paint,
                TextDirectionHeuristic textDir,
                int strategy,
                int frequency)
        {
            if (Build.VERSION.SDK_INT >= 29)
            {
                // Builds the platform object from the same four values, so the wrapped params and
                // the copied fields agree.
                params = new PrecomputedText.Params.Builder(paint)
                        .setBreakStrategy(strategy)
                        .setHyphenationFrequency(frequency)
                        .setTextDirection(textDir)
                        .build();
            }
            else
            {
                params = null;
            }

            this.paint = paint;
            textDirection = textDir;
            breakStrategy = strategy;
            hyphenationFrequency = frequency;
        }

        /**
        * Returns the {@link TextDirectionHeuristic}.
        */
        public TextDirectionHeuristic getTextDirection()
        {
            return textDirection;
        }

        /**
        * Returns the break strategy.
        */
        public int getBreakStrategy()
        {
            return breakStrategy;
        }

        /**
        * Returns the hyphenation frequency.
        */
        public int getHyphenationFrequency()
        {
            return hyphenationFrequency;
        }

        /**
        * Returns the text paint.
        */
        public TextPaint getTextPaint()
        {
            return paint;
        }

        /**
        * Checks whether the given parameters have the same layout attributes, text direction aside.
        * @param other the target object to compare.
        * @return true if given object has the same text layout parameters.
        */
        public boolean a(Params other)
        {
            // Break strategy and hyphenation frequency are compared only on API 23 and up. On API
            // 22, two Params with break strategies 0 and 1 pass this part and go on to the paint
            // checks.
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (breakStrategy != other.getBreakStrategy())
                {
                    return false;
                }

                if (hyphenationFrequency != other.getHyphenationFrequency())
                {
                    return false;
                }
            }

            TextPaint mine = paint;
            TextPaint theirs = other.getTextPaint();
            // Float attributes are compared with !=, so they must match exactly; a size of 14.0
            // against 14.000001 fails.
            if (mine.getTextSize() != theirs.getTextSize())
            {
                return false;
            }

            if (mine.getTextScaleX() != theirs.getTextScaleX())
            {
                return false;
            }

            if (mine.getTextSkewX() != theirs.getTextSkewX())
            {
                return false;
            }

            // Letter spacing, elegant text height and font feature settings are checked only on
            // API 21 and up. TextUtils.equals treats two null feature strings as equal.
            if (Build.VERSION.SDK_INT >= 21)
            {
                if (mine.getLetterSpacing() != theirs.getLetterSpacing())
                {
                    return false;
                }

                if (mine.isElegantTextHeight() != theirs.isElegantTextHeight())
                {
                    return false;
                }

                if (!TextUtils.equals(mine.getFontFeatureSettings()
                        , theirs.getFontFeatureSettings() ))
                {
                    return false;
                }
            }


            // The paint flags are compared as one bit set, so a difference in any single flag
            // fails.
            if (mine.getFlags() != theirs.getFlags())
            {
                return false;
            }

            // API 24 and up compares the whole locale list; older levels compare only the single
            // primary locale.
            if (Build.VERSION.SDK_INT >= 24)
            {
                if (!mine.getTextLocales().equals(theirs.getTextLocales()))
                {
                    return false;
                }
            }
            else
            {
                if (!mine.getTextLocale().equals(theirs.getTextLocale()))
                {
                    return false;
                }
            }

            // The typeface is compared null-safely: two nulls match, while one null against a
            // typeface is a mismatch.
            if (mine.getTypeface() == null)
            {
                if (theirs.getTypeface() != null)
                {
                    return false;
                }
            }
            else
            {
                if (!mine.getTypeface().equals(theirs.getTypeface()))
                {
                    return false;
                }
            }

            return true;
        }


        /**
        * Returns true if given {@link Params} has the same text direction, break strategy,
        * hyphenation frequency, and the same checked {@link TextPaint} attributes.
        * @param o the target object to compare.
        * @return true if all compared attributes are the same, otherwise false.
        */
        @Override
        public boolean equals(Object o)
        {
            // Adds text direction to the checks in a(). Directions are compared by reference with
            // ==, not with equals.
            if (o == this)
            {
                return true;
            }

            if (!(o instanceof Params))
            {
                return false;
            }

            Params other = (Params) o;

            if (!a(other))
            {
                return false;
            }

            return textDirection == other.getTextDirection();
        }

        @Override
        public int hashCode()
        {
            // Each branch hashes the paint attributes readable at that API level, plus direction,
            // strategy and frequency. Font feature settings are left out of every branch even
            // though a() compares them on API 21 and up.
            if (Build.VERSION.SDK_INT >= 24)
            {
                return ObjectsCompat.hash(paint.getTextSize()
                        ,paint.getTextScaleX()
                        ,paint.getTextSkewX()
                        ,paint.getLetterSpacing()
                        ,paint.getFlags()
                        ,paint.getTextLocales()
                        ,paint.getTypeface()
                        ,paint.isElegantTextHeight()
                        ,textDirection
                        ,breakStrategy
                        ,hyphenationFrequency );
            }

            if (Build.VERSION.SDK_INT >= 21)
            {
                return ObjectsCompat.hash(paint.getTextSize()
                        ,paint.getTextScaleX()
                        ,paint.getTextSkewX()
                        ,paint.getLetterSpacing()
                        ,paint.getFlags()
                        ,paint.getTextLocale()
                        ,paint.getTypeface()
                        ,paint.isElegantTextHeight()
                        ,textDirection
                        ,breakStrategy
                        ,hyphenationFrequency );
            }

            return ObjectsCompat.hash(paint.getTextSize()
                    ,paint.getTextScaleX()
                    ,paint.getTextSkewX()
                    ,paint.getFlags()
                    ,paint.getTextLocale()
                    ,paint.getTypeface()
                    ,textDirection
                    ,breakStrategy
                    ,hyphenationFrequency );
        }

        @Override
        public String toString()
        {
            // Prints the same fields that equals reads, and on API 26 and up also the font
            // variation settings, which neither equals nor hashCode reads. Locale output follows
            // the same API 24 split as the comparison.
            StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append("textSize=" + paint.getTextSize());

            sb.append(", textScaleX=" + paint.getTextScaleX());
            sb.append(", textSkewX=" + paint.getTextSkewX());

            if (Build.VERSION.SDK_INT >= 21)
            {
                sb.append(", letterSpacing=" + paint.getLetterSpacing());
                sb.append(", elegantTextHeight=" + paint.isElegantTextHeight());
            }

            if (Build.VERSION.SDK_INT >= 24)
            {
                sb.append(", textLocale=" + paint.getTextLocales());
            }
            else
            {
                sb.append(", textLocale=" + paint.getTextLocale());
            }

            sb.append(", typeface=" + paint.getTypeface());

            if (Build.VERSION.SDK_INT >= 26)
            {
                sb.append(", variationSettings=" + paint.getFontVariationSettings());
            }

            sb.append(", textDir=" + textDirection);
            sb.append(", breakStrategy=" + breakStrategy);
            sb.append(", hyphenationFrequency=" + hyphenationFrequency);

            sb.append("}");
            return sb.toString();
        }

    } // End of Params
}
