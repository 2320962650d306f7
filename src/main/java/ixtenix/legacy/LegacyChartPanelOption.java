package ixtenix.legacy;

/**
 * How the panels of a legacy chart are converted into panel templates. The legacy panel table
 * holds no panel settings, so no option is defined yet.
 */
public enum LegacyChartPanelOption
{
}
