/*
 * A TextView whose font comes from its flFont attribute: the attributes are moved onto their tag
 * before the base constructor reads them, then FontRegistry sets the typeface.
 */
package com.zenrelia.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the typeface its flFont attribute names (see FontRegistry).
 */
public class FontTextView extends TextView
{
	public FontTextView(Context context, AttributeSet attrs)
	{
		super(context, FontRegistry.onTag(attrs));
		FontRegistry.apply(this, attrs);
	}
}
