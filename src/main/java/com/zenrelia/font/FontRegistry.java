/*
 * Maps font names to typefaces for the font widgets. load reads the font tags of an xml resource
 * into a name-to-asset-path map. get turns a name into a Typeface, creating it from the assets
 * once and caching it. apply reads a view's flFont and textStyle attributes and sets the matching
 * typeface. onTag prepares an AttributeSet built from a raw parser, so the base view constructor
 * and apply both see the tag's attributes. Both maps are static and shared by every caller, load
 * must run before get can find a name, and load and get are synchronized on the class.
 */
package com.zenrelia.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrelia.font.resources.FontResourceIds.FontStyleable;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces by name, listed in an xml resource as {@code <font name="..." asset="fonts/x.ttf"/>}.
 * Each typeface is created from the assets on first use.
 */
public final class FontRegistry
{
	/**
	 * Name to asset path, filled by load; a second load adds its names and replaces the paths of
	 * names already listed.
	 */
	private static final Map<String, String> assetPaths = new HashMap<>();
	/**
	 * Typefaces created so far; once made, an entry is reused for every later view with that name.
	 */
	private static final Map<String, Typeface> typefaces = new HashMap<>();

	public static synchronized void load(Context context, int xmlRes)
	{
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try {
			// Walks every event to the end of the document, so font tags may sit at any depth;
			// other tags and text are skipped.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "font".equals(parser.getName()))
					assetPaths.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "asset"));
			}
		} catch (Exception e) {
			// Parser and I/O errors become unchecked, so a broken list fails in load and not in a
			// later lookup.
			throw new IllegalStateException("Unreadable font list", e);
		} finally {
			parser.close();
		}
	}

	/** Null for a name the loaded list lacks. */
	public static synchronized Typeface get(Context context, String name)
	{
		Typeface typeface = typefaces.get(name);
		// Names missing from the list are not cached, so each such lookup returns null again
		// without touching the assets.
		if (typeface == null && assetPaths.containsKey(name)) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPaths.get(name));
			typefaces.put(name, typeface);
		}
		return typeface;
	}

	/**
	 * An AttributeSet made from a parser fresh from getXml stands before its first tag and shows
	 * no attributes; this moves it onto that tag. Inflated views get a parser already on theirs.
	 */
	static AttributeSet onTag(AttributeSet attrs)
	{
		// Only a parser can be stepped; any other AttributeSet, and null, is returned as it came.
		if (attrs instanceof XmlPullParser) {
			XmlPullParser parser = (XmlPullParser) attrs;
			// Steps until a start tag is current; a parser already on a tag is left there, and a
			// document with no tag stops at its end.
			try {
				while (parser.getEventType() != XmlPullParser.START_TAG && parser.next() != XmlPullParser.END_DOCUMENT);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		return attrs;
	}

	/** Sets the flFont typeface in the textStyle. */
	static void apply(TextView view, AttributeSet attrs)
	{
		TypedArray a = view.getContext().obtainStyledAttributes(attrs, FontStyleable.Fonts);
		String name = a.getString(FontStyleable.Fonts_flFont);
		// textStyle defaults to NORMAL, so flFont with no textStyle gives the plain face of that
		// typeface.
		int style = a.getInt(FontStyleable.Fonts_android_textStyle, Typeface.NORMAL);
		// The values are copied out first, because the array must not be read after recycle.
		a.recycle();
		Typeface typeface = name == null ? null : get(view.getContext(), name);
		// A missing flFont or an unknown name leaves the view's typeface and style untouched.
		if (typeface != null)
			view.setTypeface(typeface, style);
	}
}
