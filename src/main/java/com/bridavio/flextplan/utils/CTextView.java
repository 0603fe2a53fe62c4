package com.bridavio.flextplan.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dalnolin.bridavio.Fonts;
import com.dalnolin.bridavio.R;

/**
 * class used for setting default font to textview
 */
public class CTextView extends AppCompatTextView {
    
    public CTextView(Context context) {
        super(context);
        applyDefaultFont();
    }
    
    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In layout previews no font is applied, so the inherited typeface stays.
        if (!isInEditMode())
            applyAttributeFont(context, attrs);
    }
    
    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            applyAttributeFont(context, attrs);
    }
    
    /**
     * Leaves the inherited typeface when no default font has been loaded.
     */
    private void applyDefaultFont() {
        if (Fonts.defaultFont != null)
            setTypeface(Fonts.defaultFont);
    }
    
    /**
     * Uses the font named by the fontName attribute when the font map has that key. An unset attribute or an unknown name falls back to the default typeface.
     */
    private void applyAttributeFont(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CTextView);
        String fontName = array.getString(R.styleable.CTextView_fontName);
        array.recycle();
        if (Fonts.getFontMap().containsKey(fontName)) {
            setTypeface(Fonts.getFontMap().get(fontName));
        } else {
            applyDefaultFont();
        }
    }
}
