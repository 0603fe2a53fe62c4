// Stand-in for MaterialRippleLayout of the material navigation drawer library (not served by any
// registry): a plain FrameLayout, as the menu row layouts inflate it.
package de.madcyph3r.materialnavigationdrawer.ripple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialRippleLayout extends FrameLayout
{
    public MaterialRippleLayout(Context context) {
        super(context);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
