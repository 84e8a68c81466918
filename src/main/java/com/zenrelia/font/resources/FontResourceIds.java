/*
 * Holds int constants for one styleable attribute array and one extra ID; each Fonts_* index gives
 * a position in Fonts.
 */
package com.zenrelia.font.resources;

public final class FontResourceIds
{
	public static final class FontStyleable
	{
		public static final int[] Fonts = {0x01010097, 0x7f0100e9, 0x7f0100ea, 0x7f0100eb};
		public static final int Fonts_android_textStyle = 0;
		public static final int Fonts_flBorderColor = 2;
		public static final int Fonts_flBorderWidth = 3;
		public static final int Fonts_flFont = 1;
	}

	public static final class FontExtras
	{
		public static final int flFontsExtraData = 0x7f080005;
	}
}
