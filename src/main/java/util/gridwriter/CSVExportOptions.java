package util.gridwriter;

/**
 * Options for writing CSV files
 */
public class CSVExportOptions {
}
