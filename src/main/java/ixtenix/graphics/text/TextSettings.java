package ixtenix.graphics.text;

/**
 * How text is drawn: its font.
 */
public class TextSettings
{
	private final SBFont font;

	public TextSettings(SBFont font)
	{
		this.font = font;
	}

	public SBFont getFont()
	{
		return this.font;
	}
}
