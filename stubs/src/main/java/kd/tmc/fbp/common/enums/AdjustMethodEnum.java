/*
 * Stand-in for the treasury base library's date adjust method for days that are not working days.
 */
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    FOLLOWING, PRECEDING
}
