/*
 * Converts captions between a display form, where tokens look like <Well name>, and a stored form,
 * where the same tokens look like ^wname^. Each constant pairs one display label with one stored
 * code. getDbString and getDisplayString each scan for delimited tokens, swap known ones, keep
 * unknown tokens and surrounding text, and treat a blank caption through a sentinel marker.
 */
package ixtenix.core;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum CaptionTemplate {
	WELLNAME("Well name",		"wname"),
	WELLCODE("Well code",		"wcode"),
	VERSION ("Version",			"interp"),
	TEMPLNAME("Template name",	"templname"),
	SCHEME	("Scheme name",		"sch"),
	UNITS	("Depth units",		"unit");

	private final String displayString, dbString;
	/**
	 * Stored in place of a blank caption; getDisplayString maps it back to "".
	 */
	private static final String nullString = "^NONE^";

	private CaptionTemplate(String displayString, String dbString) {
		this.displayString = displayString;
		this.dbString = dbString;
	}

	public String toDbString() {
		return '^'+dbString+'^';
	}

	public String toDisplayString() {
		return '<'+displayString+'>';
	}

	public String toPatternString() {
		//
		//These are escaped for usage in a Matcher
		//
		return "\\<"+displayString+"\\>";
	}

	public String toString() {
		return toDisplayString();
	}


	public static String getDbString(String caption) {
		if(caption == null) return null;
		// Whitespace-only captions also become the sentinel, so they read back as "" rather than
		// null.
		if(caption.trim().isEmpty()) return nullString;

		// The non-greedy match makes "<Well name> <Version>" two tokens, not one spanning both; an
		// unknown token such as "<Other>" is kept as written.
		Pattern pattern = Pattern.compile("\\<(.*?)\\>");
		Matcher m = pattern.matcher(caption);
		ArrayList<String> replacements = new ArrayList<>();
		while(m.find()) {
			int start = m.start(),
				end   = m.end();
			String display = caption.substring(start, end);
			String replacement = display;
			elementLoop:
			for(CaptionTemplate el : CaptionTemplate.values()) {
				if(el.toDisplayString().equals(display)) {
					replacement = el.toDbString();
					break elementLoop;
				}
			}
			replacements.add(replacement);
		}
		StringBuffer sb = new StringBuffer();
		// The first loop used up the matcher, so it is rescanned; the same tokens come back in the
		// same order, lining up one to one with the replacement list.
		m.reset();
		for(String replacement : replacements) {
			// Each token is rewritten in place, so replacements are applied in the order the
			// tokens were found.
			m.find();
			// Quoting keeps any "$" or backslash in the replacement literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		caption = sb.toString();

		return caption;
	}


	public static String getDisplayString(String caption) {
		// Unlike getDbString, an empty string yields null here.
		if(caption == null || caption.isEmpty()) return null;
		if(caption.equals(nullString)) return "";

		Pattern pattern = Pattern.compile("\\^(.*?)\\^");
		Matcher m = pattern.matcher(caption);
		ArrayList<String> replacements = new ArrayList<>();
		while(m.find()) {
			int start = m.start(),
				end   = m.end();
			String db = caption.substring(start, end);
			String replacement = db;
			elementLoop:
			for(CaptionTemplate el : CaptionTemplate.values()) {
				// For example "^unit^" becomes "<Depth units>".
				if(el.toDbString().equals(db)) {
					replacement = el.toDisplayString();
					break elementLoop;
				}
			}
			replacements.add(replacement);
		}
		StringBuffer sb = new StringBuffer();
		m.reset();
		for(String replacement : replacements) {
			m.find();
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		caption = sb.toString();

		return caption;
	}


}
