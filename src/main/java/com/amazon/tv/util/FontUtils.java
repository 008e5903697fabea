/*
 * Holds shared font definitions: an enum whose constants each carry a Typeface created by family
 * name when the enum is first loaded, and a static table from identifier strings to Locales filled
 * once in a static initializer.
 */
package com.amazon.tv.util;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Locale;

public class FontUtils {

    @SuppressWarnings("unused")
    private static final String TAG = "FontUtils";

    /**
     * Several constants use the same family name and style, so they end up with identical typeface
     * settings and differ only by constant name; non-normal styles are passed only for the two
     * italic variants.
     */
    public enum FontType {
        HelveticaNeue(Typeface.create("helvetica_lt_65_medium", Typeface.NORMAL)),
        HelveticaNeueMedium(Typeface.create("helvetica_lt_65_medium", Typeface.NORMAL)),
        HelveticaNeueBold(Typeface.create("helvetica_lt_75_bold", Typeface.NORMAL)),
        HelveticaNeueLight(Typeface.create("helvetica_ne_lt_45_lt", Typeface.NORMAL)),
        HelveticaNeueUltraLight(Typeface.create("helvetica_ne_lt_45_lt", Typeface.NORMAL)),
        HelveticaNeueLightItalic(Typeface.create("helvetica_lt_56_italic", Typeface.ITALIC)),
        HelveticaNeueBoldItalic(Typeface.create("helvetica_lt_76_bold_italic", Typeface.BOLD_ITALIC));

        @SuppressWarnings("unused")
        private static FontType[] sFontTypes;
        public final Typeface mTypeface;

        FontType(Typeface typeface) {
            mTypeface = typeface;
        }
    }

    /**
     * Filled once in the static block below, with one Locale per key.
     */
    private static final HashMap<String, Locale> sPfmToLocaleMap = new HashMap<>();

    static {
        // German
        sPfmToLocaleMap.put("A1PA6795UKMFR9", Locale.GERMAN);
        // French
        sPfmToLocaleMap.put("A13V1IB3VIYZZH", Locale.FRENCH);
        // Japanese
        sPfmToLocaleMap.put("A1VC38T7YXB528", Locale.JAPANESE);
        // UK
        sPfmToLocaleMap.put("A1F83G8C2ARO7P", Locale.UK);
        // US
        sPfmToLocaleMap.put("ATVPDKIKX0DER", Locale.US);
    }
}
