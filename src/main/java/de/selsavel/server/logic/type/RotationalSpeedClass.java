/*
 * Categories of rotational speed, with Unknown as the first constant.
 */
package de.selsavel.server.logic.type;

public enum RotationalSpeedClass {
    Unknown,
    Slow,
    Medium,
    Fast,
    Max;
}
