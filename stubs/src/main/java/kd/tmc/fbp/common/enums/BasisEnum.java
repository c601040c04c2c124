/*
 * Stand-in for the treasury base library's day-count basis: each knows its year's days, and the
 * year fraction between two dates is counted here for all callers.
 */
package kd.tmc.fbp.common.enums;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public enum BasisEnum {
    ACT_360(360), ACT_365(365);

    private final int yearDays;

    BasisEnum(int yearDays) {
        this.yearDays = yearDays;
    }

    public int getYearDays() {
        return yearDays;
    }

    /** Calendar days from one date to the other. */
    public static long daysBetween(Date from, Date to) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(), to.toInstant().atZone(zone).toLocalDate());
    }

    /** Days from one date to the other over the basis' year days, ACT_365 when no basis is set. */
    public static BigDecimal yearFraction(BasisEnum basis, Date from, Date to) {
        int days = (basis == null ? ACT_365 : basis).yearDays;
        return BigDecimal.valueOf(daysBetween(from, to)).divide(BigDecimal.valueOf(days), MathContext.DECIMAL128);
    }
}
