/*
 * Bundles the paint, text direction, break strategy and hyphenation frequency used to lay out text
 * into TextParams. On Android Q and later, TextParams also holds a matching platform
 * PrecomputedText.Params; below Q that field is null. ParamsBuilder starts from fixed defaults and
 * builds through the four-argument constructor. isCompatible compares the settings that change
 * line measurement, and equals adds the text direction to that check.
 */
package app.text;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

public abstract class PrecomputedSpannable implements Spannable {

    public static final class TextParams {

        public final TextPaint paint;
        public final TextDirectionHeuristic textDirection;
        public final int breakStrategy;
        public final int hyphenationFrequency;
        public final android.text.PrecomputedText.Params params;

        public TextParams(android.text.PrecomputedText.Params params) {
            paint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            // The platform object is kept only from Q; below Q the values are copied out but
            // params stays null.
            this.params = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
        }

        public TextParams(
                TextPaint paint, TextDirectionHeuristic textDir, int breakStrategy, int hyphenationFrequency) {
            // The same rule as the other constructor: a platform Params is built from these values
            // only on Q and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.params = new PrecomputedText.Params.Builder(paint)
                        .setBreakStrategy(breakStrategy)
                        .setHyphenationFrequency(hyphenationFrequency)
                        .setTextDirection(textDir)
                        .build();
            } else {
                this.params = null;
            }
            this.paint = paint;
            this.textDirection = textDir;
            this.breakStrategy = breakStrategy;
            this.hyphenationFrequency = hyphenationFrequency;
        }

        /**
         * Returns false at the first mismatch. Text direction is not compared here, so two params
         * that differ only in direction are compatible but not equal.
         */
        public boolean isCompatible(TextParams params) {
            int sdk = Build.VERSION.SDK_INT;
            if (breakStrategy != params.getBreakStrategy()) return false;
            if (hyphenationFrequency != params.getHyphenationFrequency()) return false;
            // Floats are compared exactly, so a text size of 14.0f against 14.000001f counts as
            // incompatible.
            if (paint.getTextSize() != params.getPaint().getTextSize()) return false;
            if (paint.getTextScaleX() != params.getPaint().getTextScaleX()) return false;
            if (paint.getTextSkewX() != params.getPaint().getTextSkewX()) return false;
            if (paint.getLetterSpacing() != params.getPaint().getLetterSpacing()) return false;
            if (!TextUtils.equals(paint.getFontFeatureSettings(),
                    params.getPaint().getFontFeatureSettings())) {
                return false;
            }
            if (paint.getFlags() != params.getPaint().getFlags()) return false;
            if (paint.isElegantTextHeight() != params.getPaint().isElegantTextHeight()) return false;
            // The locale list exists from API 24 (N); older releases compare the single text
            // locale instead.
            if (sdk >= Build.VERSION_CODES.N) {
                if (!paint.getTextLocales().equals(params.getPaint().getTextLocales())) return false;
            } else {
                if (!paint.getTextLocale().equals(params.getPaint().getTextLocale())) return false;
            }
            // Null-aware typeface match: two null typefaces match, but a null and a non-null
            // typeface do not.
            if (paint.getTypeface() == null) {
                if (params.getPaint().getTypeface() != null) return false;
            } else if (!paint.getTypeface().equals(params.getPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        public int getBreakStrategy() {
            return breakStrategy;
        }

        public int getHyphenationFrequency() {
            return hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return textDirection;
        }

        public TextPaint getPaint() {
            return paint;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof TextParams)) return false;
            TextParams other = (TextParams) o;
            if (!isCompatible(other)) return false;
    
            // The direction heuristics are compared by reference, not with equals.
            return textDirection == other.getTextDirection();
        }

        @Override
        public int hashCode() {
            // Hashes a subset of the fields that equals checks and leaves out font feature
            // settings. Equal objects therefore still get equal hashes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return ObjectsCompat.hash(paint.getTextSize(), paint.getTextScaleX(), paint.getTextSkewX(),
                        paint.getLetterSpacing(), paint.getFlags(), paint.getTextLocales(), paint.getTypeface(),
                        paint.isElegantTextHeight(), textDirection, breakStrategy, hyphenationFrequency);
            } else {
                return ObjectsCompat.hash(paint.getTextSize(), paint.getTextScaleX(), paint.getTextSkewX(),
                        paint.getLetterSpacing(), paint.getFlags(), paint.getTextLocale(), paint.getTypeface(),
                        paint.isElegantTextHeight(), textDirection, breakStrategy, hyphenationFrequency);
            }
        }

        /**
         * Debug text only. It adds font variation settings from O but leaves out flags and font
         * feature settings, so it does not mirror equals.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("textSize=").append(paint.getTextSize());
            sb.append(", textScaleX=").append(paint.getTextScaleX());
            sb.append(", textSkewX=").append(paint.getTextSkewX());
            int sdk = Build.VERSION.SDK_INT;
            sb.append(", letterSpacing=").append(paint.getLetterSpacing());
            sb.append(", elegantTextHeight=").append(paint.isElegantTextHeight());
            if (sdk >= Build.VERSION_CODES.N) {
                sb.append(", textLocale=").append(paint.getTextLocales());
            } else {
                sb.append(", textLocale=").append(paint.getTextLocale());
            }
            sb.append(", typeface=").append(paint.getTypeface());
            if (sdk >= Build.VERSION_CODES.O) {
                sb.append(", variationSettings=").append(paint.getFontVariationSettings());
            }
            sb.append(", textDir=").append(textDirection);
            sb.append(", breakStrategy=").append(breakStrategy);
            sb.append(", hyphenationFrequency=").append(hyphenationFrequency);
            sb.append("}");
            return sb.toString();
        }

        /**
         * Mutable builder whose fields start at high-quality breaking, normal hyphenation and
         * first-strong-LTR direction; each setter returns this so calls can be chained.
         */
        public static class ParamsBuilder {

            public final TextPaint paint;

            public int breakStrategy;

            public int hyphenationFrequency;

            public TextDirectionHeuristic textDirection;

            public ParamsBuilder(TextPaint paint) {
                this.paint = paint;
                breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            public ParamsBuilder setBreakStrategy(int strategy) {
                breakStrategy = strategy;
                return this;
            }

            public ParamsBuilder setHyphenationFrequency(int frequency) {
                hyphenationFrequency = frequency;
                return this;
            }

            public ParamsBuilder setTextDirection(TextDirectionHeuristic textDir) {
                textDirection = textDir;
                return this;
            }

            /**
             * Goes through the four-argument constructor so the platform Params is also built on Q
             * and later; the same TextPaint object is stored, not a copy.
             */
            public TextParams build() {
                return new TextParams(paint, textDirection, breakStrategy, hyphenationFrequency);
            }

        }

    }

}
