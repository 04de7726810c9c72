/*
 * Empty type that the aggregation panel interface extends.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

public interface MonitoringTrendPanel {
}
