/*
 * A TextView built from layout XML that sets its typeface from the asset "font.data". Each
 * instance loads the font file anew in its constructor.
 */
package com.fenletor.baseopengl2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewNormal extends TextView {
 
    public TextViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
 
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font.data");
		setTypeface(typeface, Typeface.NORMAL);
    }
}
