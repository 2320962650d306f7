package model2_1.api;

import model2_1.SBdb;

/**
 * The four disciplines, in the order of SBdb.discArr and SBdb.discNounString.
 */
public enum Discipline
{
	MICRO, NANNO, PALY, MACRO;

	/**
	 * @return the one-character ID, e.g. 'M'
	 */
	public char getChar() { return SBdb.discArr[ordinal()]; }

	/**
	 * @return the name of the discipline, e.g. "Micropalaeontology"
	 */
	public String getNoun() { return SBdb.discNounString[ordinal()]; }

	/**
	 * The name of the discipline, as reports print it.
	 */
	@Override
	public String toString() { return getNoun(); }

	/**
	 * @return the one-character ID, or '\0' for no discipline
	 */
	public static char getChar(Discipline disc)
	{
		return disc == null ? '\0' : disc.getChar();
	}

	/**
	 * @return the discipline with this ID, or null if there is none
	 */
	public static Discipline getDisc(char discID)
	{
		for (Discipline disc : values())
			if (disc.getChar() == discID)
				return disc;
		return null;
	}

	/**
	 * @param disc one-character ID or the name of the discipline
	 * @return the discipline, or null if there is none
	 */
	public static Discipline getDisc(String disc)
	{
		if (disc == null)
			return null;
		disc = disc.trim();
		if (disc.length() == 1)
			return getDisc(disc.charAt(0));
		for (Discipline d : values())
			if (d.getNoun().equalsIgnoreCase(disc))
				return d;
		return null;
	}
}
