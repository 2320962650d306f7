package ixtenix.graphics.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IHorizontalTextWrapper}.
 */
public class HorizontalTextWrapper implements IHorizontalTextWrapper
{

	private static final int MIN_SUBTOKEN_WIDTH = 3;

	private static final String ELLIPSIS = "...";

	private static final char HYPHEN = '-';

	/**
	 * Public and not final, so changing it affects every wrapper. Each occurrence marks a point
	 * where a token may be hyphenated. It is removed before measuring and from finished lines.
	 */
	public static char SYLLABLE_SEPARATION_CHAR = '\\';

	private boolean truncateToWholeToken = false;

	private final ITextMeasurer measurer;

	private String truncationMarker = ELLIPSIS;

	/**
	 * Constructor.
	 * @param measurer
	 *        Text measurer.
	 */
	public HorizontalTextWrapper(ITextMeasurer measurer)
	{
		this.measurer = measurer;
	}

	/**
	 * @param value
	 *        The truncation marker.
	 */
	@Override
	public void setTruncationMarker(String value)
	{
		this.truncationMarker = value;
	}

	/**
	 * @return The truncation marker.
	 */
	@Override
	public String getTruncationMarker()
	{
		return this.truncationMarker;
	}

	/**
	 * @param value
	 *        True if we are going to truncate lines to the last whole token
	 *        that can be added.
	 */
	@Override
	public void setTruncateToWholeToken(boolean value)
	{
		this.truncateToWholeToken = value;
	}

	/**
	 * @return True if we are truncating lines to the last whole token that can
	 *         be added.
	 */
	public boolean getTruncateToWholeToken()
	{
		return this.truncateToWholeToken;
	}

	@Override
	public List<String> wrap(String text,
		float width,
		float height,
		TextSettings settings)
	{
		List<String> lines = new ArrayList<String>();

		// A null text gives a one-element list holding null, not an empty list.
		if (text == null)
		{
			lines.add(null);
			return lines;
		}

		String t = text;
		// Make sure newline characters are properly surrounded for getting
		// handled as tokens
		t = t.replaceAll("\n", " \n ");

		// Runs of spaces leave empty strings here; clearEmptyTokens removes them.
		String[] tokens = t.trim().split(" ");
		// Clear empty tokens
		tokens = this.clearEmptyTokens(tokens);

		// Only go as deep as what will fit in the height; the last line may
		// have to end with the truncation marker

		int numLines = this.howManyLinesWillFit(height, settings.getFont());

		String line = "";

		for (int tokenIndex = 0; tokenIndex < tokens.length; tokenIndex++)
		{
			String tok = tokens[tokenIndex];

			// last line
			if (lines.size() + 1 >= numLines)
			{
				// On the last line a newline ends the output. The marker is added only if tokens
				// would be dropped after it.
				if (tok.equals("\n"))
				{
					if (tokenIndex != tokens.length - 1)
					{
						line = line.trim() + this.truncationMarker;
					}

					break;
				}

				// Room for the marker is reserved for every token on the last line, because a
				// later token may not fit. Comparisons are strict, so text exactly as wide as
				// width is rejected.
				if (this.measureTextWidth(line + tok + this.truncationMarker, settings) < width)
				{
					line += tok + " ";
				}
				// we are over the size
				// If this is the last token, and it can fit without the marker
				else if (tokenIndex == tokens.length - 1 &&
					this.measureTextWidth(line + tok, settings) < width)
					line += tok + " ";
				// If this is not the last token, or if it can't fit
				// either
				else
				{
					// truncate after the last whole token
					if (this.truncateToWholeToken)
					{
						// The trim drops the pending space so the marker follows the last whole
						// token directly; the token that did not fit is dropped.
						line = line.trim() + this.truncationMarker;

						break;
					}
					// fill the line with part of the last token
					else
					{
						line = this.fillLineWithTokenAndEllipsis(tok,
							line,
							settings,
							width);
					}

					break;
				}
			}
			// not the last line, we can go in here
			else
			{

				// if it's a manual line break
				if (tok.equals("\n"))
				{
					this.addLine(lines, line.trim());
					line = "";
				}
				// no line break, still writing in the line
				else
				{
					// token can fit within this line
					if (this.measureTextWidth(line + tok, settings) < width)
					{
						line += tok + " ";
					}
					else
					{
						// the token doesn't fit within the current line, but
						// it could fit on some other line
						if (this.measureTextWidth(tok, settings) < width)
						{
							// so add the last line, and start over
							this.addLine(lines, line.trim());
							// The token starts the next line. Its trailing space is ignored by
							// measuring and trimmed by addLine.
							line = tok + " ";

							continue;
						}
						// we need to hyphenate the token
						line = this.addHyphenatedToken(line,
							lines,
							numLines,
							tok,
							width,
							settings);

						// all available lines have been filled
						if (lines.size() >= numLines)
							break;
					}
				}
			}
		} // end for
		// add the last line
		if (line.length() > 0)
			this.addLine(lines, line);

		// Empty or blank input still gives one empty line.
		if (lines.isEmpty())
			lines.add("");

		return lines;
	}

	private String[] clearEmptyTokens(String[] tokens)
	{
		List<String> l = new ArrayList<String>();

		for (String token: tokens)
		{
			// Don't remove newline characters
			if (token.equals("\n"))
				l.add(token);
			// Discard empty tokens
			else if (token.trim().isEmpty())
				continue;
			// Discard tokens formed only by syllable separating characters
			else if (token
				.replace(SYLLABLE_SEPARATION_CHAR, ' ')
				.trim()
				.isEmpty())
				continue;
			else
				l.add(token);
		}

		return l.toArray(new String[l.size()]);
	}

	private String fillLineWithTokenAndEllipsis(String tok,
		String line,
		TextSettings settings,
		float width)
	{
		String subToken = "";
		int charIndex = 0;
		// The line keeps its trailing space, so the partial token stays apart from the previous
		// one. A character is accepted only if it still fits with the marker after it.
		while (charIndex < tok.length() &&
			this.measureTextWidth(line + subToken + tok.charAt(charIndex) +
				this.truncationMarker, settings) < width)
		{
			subToken += tok.charAt(charIndex);
			charIndex++;
		}

		// If not even one character fits, the marker goes straight after the previous token.
		if (subToken.length() > 0)
			line = line + subToken + this.truncationMarker;
		else
			line = line.trim() + this.truncationMarker;

		return line;
	}

	private String addHyphenatedToken(String currentLine,
		List<String> lines,
		int numLines,
		String token,
		float width,
		TextSettings settings)
	{
		// This is also the recursion's exit: once the rest of the token fits, it is returned as
		// the current line's text, and the caller continues filling it.
		if (this.measureTextWidth(currentLine + token, settings) < width)
			return currentLine + token + ' ';
		// can try to hyphenate at certain points
		String subToken = this.tryHyphenateWithSyllableChars(currentLine,
			token,
			width,
			settings);
		// hyphenateAtLastPoint always keeps at least the first character, so every pass consumes
		// part of the token and the recursion ends.
		String remaining;
		// it couldn't be found, so just go round character by character
		if (subToken.isEmpty())
			subToken = this.hyphenateAtLastPoint(currentLine,
				token,
				width,
				settings);

		// A very short sub-token is not worth hyphenating at the end of a
		// non-empty line; move the whole token to the next line instead
		if (!currentLine.isEmpty() && subToken.length() < MIN_SUBTOKEN_WIDTH)
		{
			// E.g. "a-" is 2 characters counting the hyphen, below 3. The line is closed and the
			// whole token is retried on an empty line, where this rule does not apply.
			this.addLine(lines, currentLine);
			// If the subtoken was formed by tryHyphenateWithSyllableChars, it
			// might
			// contain one or more hyphens. We don't want to take these into
			// account
			remaining = token;
		}
		else
		{
			// The hyphen ending the sub-token is part of the token itself
			if (token.startsWith(subToken))
				remaining = token.substring(subToken.length());
			else
			{

				// The hyphen was appended, so it doesn't count as a
				// character of the token
				remaining = token.substring(subToken.length() - 1);
				// E.g. token "abcdef" and sub-token "abc-" leave "def". If nothing remains, the
				// whole token fitted, so the appended hyphen is dropped.
				if (remaining.isEmpty())
					subToken = subToken.substring(0, subToken.length() - 1);
			}
			// The token ends on this line, and the caller keeps filling it.
			if (remaining.isEmpty())
				return currentLine + subToken + " ";

			this.addLine(lines, currentLine + subToken);
		}

		// only the last line is left
		if (lines.size() >= numLines - 1)
		{
			// Only the last line is left. The rest goes there whole if it fits; otherwise it is
			// cut and ends with the truncation marker.
			if (remaining.isEmpty() ||
				this.measureTextWidth(remaining, settings) < width)
				return remaining + " ";

			// The cut line is the final one; the caller stops once all lines are filled.
			this.addLine(lines, this
				.fillLineWithTokenAndEllipsis(remaining, "", settings, width));
			return "";
		}

		// Continue on a fresh line with what is left.
		return this.addHyphenatedToken("",
			lines,
			numLines,
			remaining,
			width,
			settings);
	}

	/**
	 * Occasionally, there might be tokens that simply won't fit within a line.
	 * When that happens we split the token at the last character that still
	 * fits, followed by a hyphen.
	 *
	 * @return The longest start of the token, ending with a hyphen, that fits
	 *         on the current line.
	 */
	private String hyphenateAtLastPoint(String currentLine,
		String token,
		float width,
		TextSettings settings)
	{
		// Requires a non-empty token. The first character is kept even if it does not fit, so at
		// least one character is always consumed.
		int charIndex = 1;
		String subToken = "" + token.charAt(0);

		while (charIndex < token.length())
		{
			String testText = currentLine + subToken + token.charAt(charIndex);

			// Room for the hyphen is reserved unless the character is itself a hyphen.
			if (token.charAt(charIndex) != HYPHEN)
				testText += HYPHEN;

			if (this.measureTextWidth(testText, settings) < width)
				subToken += token.charAt(charIndex);
			else
				break;

			charIndex++;
		}

		if (subToken.charAt(subToken.length() - 1) != HYPHEN) // No hyphen
																// already
			subToken += HYPHEN;

		return subToken;
	}

	/**
	 * Try to hyphenate the token at syllable separation characters.
	 *
	 * @param currentLine
	 *        The current line we have to fill with one or more hyphenated
	 *        pseudo-words.
	 * @param token
	 *        Part of the token that couldn't fit on the current line.
	 * @param width
	 *        Width constraint.
	 * @param settings
	 *        Text settings.
	 * @return The longest sub-token that doesn't overflow the current line.
	 */
	private String tryHyphenateWithSyllableChars(String currentLine,
		String token,
		float width,
		TextSettings settings)
	{
		int[] syllablePositions = this.getSyllablePositions(token);
		// Search, starting from the longest, for a subtoken that doesn't
		// overflow the current
		// line
		for (int i = syllablePositions.length - 1; i >= 0; i--)
		{
			// Positions are ascending, so the longest prefix is tried first. The prefix excludes
			// the separator itself, e.g. "ab\cd\ef" tries "ab\cd-" (measured as "abcd-"), then
			// "ab-".
			String subToken = token.substring(0, syllablePositions[i]);
			// A separator at position 0 leaves no prefix to hyphenate at.
			if (subToken.length() == 0)
				return "";
			if (subToken.charAt(subToken.length() - 1) != HYPHEN)
				subToken += HYPHEN;
			if (this.measureTextWidth(currentLine + subToken, settings) < width)
			{
				return subToken;
			}
		}

		// We're not able to hyphenate it. Hopefully we'll be able to just start
		// it
		// in the line below if its not the first line we're trying to write
		// the token into.
		return "";
	}

	/**
	 * Find the positions of syllable separating characters in a string.
	 *
	 * @param s
	 *        String to search into.
	 * @return Array of positions of the syllable characters in {@code s}.
	 */
	private int[] getSyllablePositions(String s)
	{
		List<Integer> syllablePositions = new ArrayList<Integer>();
		int index = s.indexOf(SYLLABLE_SEPARATION_CHAR);
		while (index >= 0)
		{
			syllablePositions.add(index);
			index = s.indexOf(SYLLABLE_SEPARATION_CHAR, index + 1);
		}

		int[] result = new int[syllablePositions.size()];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = syllablePositions.get(i);
		}

		return result;
	}

	private int howManyLinesWillFit(float height, SBFont font)
	{
		float lineHeight = this.measurer.calculateHorizontalLineHeight(font);
		float num = height / lineHeight;

		// E.g. height 50 and line height 12 give 4 lines. A height below one line gives 0, which
		// wrap handles like 1: every token takes the last-line path.
		return (int) Math.floor(num);
	}

	private float measureTextWidth(String text, TextSettings settings)
	{
		// Remove syllable separating characters from the text
		String s = this.removeSyllableSeparationChar(text).trim();

		return this.measurer.calculateTextWidth(s, settings);
	}

	private void addLine(List<String> lines, String line)
	{
		// First remove syllable separation characters, so we don't lose any
		// space
		String s = this.removeSyllableSeparationChar(line);
		lines.add(s.trim());
	}

	/**
	 * Removes syllable separating characters from a string. Useful for
	 * calculating measures excluding those characters.
	 *
	 * @param s
	 *        String to process.
	 * @return String cleared of syllable separating chars.
	 */
	public String removeSyllableSeparationChar(String s)
	{
		return s.replace(Character.toString(SYLLABLE_SEPARATION_CHAR), "");
	}
}
