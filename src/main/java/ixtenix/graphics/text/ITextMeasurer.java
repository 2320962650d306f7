package ixtenix.graphics.text;

/**
 * Measures text for {@link IHorizontalTextWrapper}.
 */
public interface ITextMeasurer
{
	/**
	 * @return The width of the text drawn with the font of the settings.
	 */
	float calculateTextWidth(String text, TextSettings settings);

	/**
	 * @return The height of one line of text in the font.
	 */
	float calculateHorizontalLineHeight(SBFont font);
}
