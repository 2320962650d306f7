package model2_1;

import java.awt.Color;

/**
 * What scheme units and their builders share: name, hierarchy level, ages and colour.
 */
public interface IGDUnitClass {

	String getName();

	int getHier();

	/** The upper (younger) age in Ma. */
	double getUage();

	/** The lower (older) age in Ma. */
	double getLage();

	Color getColour();

	String getSortEntry();
}
