package util.gridwriter;

/**
 * Options for writing Excel files
 */
public class XLSExportOptions {
}
