package util.gridwriter;

/**
 * Format of the data in a cell
 */
public class CellDataFormat {
}
