package ixtenix.core;

/**
 * The kind of a template: a panel, block or correlation type. Chart templates have no type.
 */
public interface TemplateType {
}
