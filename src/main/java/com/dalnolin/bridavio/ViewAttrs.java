package com.dalnolin.bridavio;

/**
 * Attribute sets of the app's custom views.
 */
public final class ViewAttrs {

    public static final class Styleable {
        /** Its first attribute is fontName. */
        public static final int[] CTextView = R.styleable.CTextView;
    }
}
