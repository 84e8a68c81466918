/*
 * Checks under Robolectric that resource ids kept as constants outside the generated R class
 * resolve to resources of the expected type and entry name. One string id is also pinned to an
 * exact value, and the textStyle slot of the styleable array must hold the platform attribute.
 */
package com.zenrelia.font;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.zenrelia.font.resources.FontResourceIds.FontExtras;
import com.zenrelia.font.resources.FontResourceIds.FontStyleable;

import eu.dorvafen.blulib.BluLibResourceIds.StringResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import pl.ulmonitor.tagctl.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest
{
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	/**
	 * Joins type and entry name into one string so a mismatch shows both halves, and uses the
	 * expected name as the failure message.
	 */
	private void assertNames(String type, String name, int id)
	{
		assertEquals(name, type + "/" + name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
	}

	@Test
	public void fixedIdsNameTheirResources() throws Exception
	{
		assertEquals(0x7f070035, R.string.MKT);
		// Reflection checks every public field, so a constant added to StringResourceIds is
		// covered without editing this test; getInt(null) needs each field to be a static int.
		for (Field f : StringResourceIds.class.getFields())
			assertNames("string", f.getName(), f.getInt(null));
		assertNames("id", "flFontsExtraData", FontExtras.flFontsExtraData);
		assertEquals(android.R.attr.textStyle, FontStyleable.Fonts[FontStyleable.Fonts_android_textStyle]);
		assertNames("attr", "flFont", FontStyleable.Fonts[FontStyleable.Fonts_flFont]);
		assertNames("attr", "flBorderColor", FontStyleable.Fonts[FontStyleable.Fonts_flBorderColor]);
		assertNames("attr", "flBorderWidth", FontStyleable.Fonts[FontStyleable.Fonts_flBorderWidth]);
	}
}
