/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * A crosshair line drawn on an axis at the hovered point; present means shown.
 */
public class Crosshair extends AbstractConfigurationObject {
}
