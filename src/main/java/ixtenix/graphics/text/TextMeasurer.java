package ixtenix.graphics.text;

import java.awt.font.FontRenderContext;

/**
 * Default implementation of {@link ITextMeasurer}. It measures with the font's own metrics, with
 * fractional widths and no transform, so it needs no screen.
 */
public class TextMeasurer implements ITextMeasurer
{
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	@Override
	public float calculateTextWidth(String text, TextSettings settings)
	{
		return (float) settings.getFont().getFont().getStringBounds(text, FRC).getWidth();
	}

	@Override
	public float calculateHorizontalLineHeight(SBFont font)
	{
		return font.getFont().getLineMetrics("", FRC).getHeight();
	}
}
