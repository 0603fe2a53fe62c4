/*
 * Static, process-wide font storage. fontMap is public and mutable, getFontMap returns that same
 * map rather than a copy, and defaultFont stays null until it is assigned.
 */
package com.dalnolin.bridavio;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The typefaces MyApplication loads from assets/fonts, keyed by file name without the extension,
 * and the default font CTextView falls back to.
 */
public final class Fonts {

    public static HashMap<String, Typeface> fontMap = new HashMap<>();
    public static Typeface defaultFont;

    public static Map<String, Typeface> getFontMap() {
        return fontMap;
    }
}
