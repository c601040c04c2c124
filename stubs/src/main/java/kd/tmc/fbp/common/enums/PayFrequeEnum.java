/*
 * Stand-in for the treasury base library's payment frequency: payments per year.
 */
package kd.tmc.fbp.common.enums;

public enum PayFrequeEnum {
    YEAR(1), HALF_YEAR(2), QUARTER(4), MONTH(12);

    private final int timesPerYear;

    PayFrequeEnum(int timesPerYear) {
        this.timesPerYear = timesPerYear;
    }

    public int getTimesPerYear() {
        return timesPerYear;
    }
}
