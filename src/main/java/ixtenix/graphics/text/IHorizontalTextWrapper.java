package ixtenix.graphics.text;

import java.util.List;

/**
 * Wraps text into lines that fit a width and a height.
 */
public interface IHorizontalTextWrapper
{
	void setTruncationMarker(String value);

	String getTruncationMarker();

	void setTruncateToWholeToken(boolean value);

	/**
	 * @return The lines of the text, as many as fit in the height.
	 */
	List<String> wrap(String text, float width, float height, TextSettings settings);
}
