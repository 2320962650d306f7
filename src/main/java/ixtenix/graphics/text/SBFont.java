package ixtenix.graphics.text;

import java.awt.Font;

/**
 * The font text is drawn and measured with.
 */
public class SBFont
{
	private final Font font;

	public SBFont(Font font)
	{
		this.font = font;
	}

	public Font getFont()
	{
		return this.font;
	}
}
