package model2_1;

/**
 * Kinds of stratigraphic scheme data.
 */
public enum DataType
{
	SEQUENCE, CHRONOSTRAT, LITHOSTRAT, BIOZONE, MAGNETOSTRAT
}
