package ixtenix.correlation;

/**
 * Which lines a chart draws. The first three are the standard correlations, in the order of
 * ChartManager.corrStds; CUSTOM draws the lines of a correlation template.
 */
public enum CorrelationScope {
    /** every event, surface or unit */
    ALL,
    /** those that occur in at least two wells of the chart */
    OCCTWO,
    /** those that occur in all wells of the chart */
    OCCALL,
    /** the lines of a correlation template */
    CUSTOM
}
