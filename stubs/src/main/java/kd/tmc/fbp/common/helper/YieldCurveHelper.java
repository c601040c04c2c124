/*
 * Stand-in for the treasury base library's yield-curve helper: discount factors interpolated from
 * the curve points a form hands in, zero rates, and the zero-rate rows of a date axis. Working
 * days are Monday to Friday; calendars' holidays, the bond deal type and the first financial-tool
 * row are not used here.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;

public class YieldCurveHelper {

    /** Zero rate in percent: m × (df^(−1/(m × t)) − 1) × 100, m payments per year (1 when none). */
    public static BigDecimal struct_calZeroRate(Date referdate, PayFrequeEnum frequency, BasisEnum basis,
                                                DynamicObject[] calendars, Date date, BigDecimal df) {
        int m = frequency == null ? 1 : frequency.getTimesPerYear();
        double t = BasisEnum.yearFraction(basis, referdate, date).doubleValue();
        return scale(m * (Math.pow(df.doubleValue(), -1.0 / (m * t)) - 1) * 100);
    }

    /**
     * The discount factor at the date: a point's own factor on its date; between two points, or
     * before the first one from (referdate, 1), interpolated on days, linearly in the factor for
     * "linear" and in its logarithm otherwise; after the last point, that point's continuously
     * compounded rate kept.
     */
    public static BigDecimal zero_getDfByDate(Date first, Date last, Date referdate, Date date, String interptype,
                                              String bondDealType, DynamicObjectCollection workcalendar,
                                              DynamicObject[] calendars, DynamicObject firstRow, List<Date> dateList,
                                              Map<Date, BigDecimal> dfMap, BasisEnum basis) {
        if (dfMap.containsKey(date)) {
            return dfMap.get(date);
        }
        if (date.after(last)) {
            double t = BasisEnum.yearFraction(basis, referdate, date).doubleValue();
            double tLast = BasisEnum.yearFraction(basis, referdate, last).doubleValue();
            return scale(Math.pow(dfMap.get(last).doubleValue(), t / tLast));
        }
        Date left = referdate;
        Date right = first;
        if (date.after(first)) {
            for (Date point : new TreeSet<>(dateList)) {
                if (point.before(date)) {
                    left = point;
                } else {
                    right = point;
                    break;
                }
            }
        }
        double leftDf = dfMap.containsKey(left) ? dfMap.get(left).doubleValue() : 1;
        double rightDf = dfMap.get(right).doubleValue();
        double weight = (double) BasisEnum.daysBetween(left, date) / BasisEnum.daysBetween(left, right);
        return scale("linear".equals(interptype) ? leftDf + weight * (rightDf - leftDf)
                : Math.exp(Math.log(leftDf) + weight * (Math.log(rightDf) - Math.log(leftDf))));
    }

    /**
     * One row per point of the date axis, in order: its date (referdate plus the term, moved off a
     * weekend by the adjust method when a calendar is set), discount factor and zero rate.
     */
    public static List<Map<String, Object>> zero_getZeroEntry(long dateAxisId, String interptype, String bondDealType,
                                                              Date referdate, PayFrequeEnum frequency, BasisEnum basis,
                                                              DynamicObjectCollection workcalendar,
                                                              AdjustMethodEnum adjustMethod, DynamicObject[] calendars,
                                                              DynamicObject firstRow, List<Date> dateList,
                                                              Map<Date, BigDecimal> dfMap) {
        DynamicObject dateAxis = BusinessDataServiceHelper.loadSingleFromCache(dateAxisId, "tbd_dateaxis");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : dateAxis.getDynamicObjectCollection("entrys")) {
            LocalDate day = termDay(referdate, entry.getString("point"));
            if (calendars != null && calendars.length > 0 && adjustMethod != null) {
                int step = adjustMethod == AdjustMethodEnum.FOLLOWING ? 1 : -1;
                while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                    day = day.plusDays(step);
                }
            }
            Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
            BigDecimal df = zero_getDfByDate(dateList.get(0), dateList.get(dateList.size() - 1), referdate, date,
                    interptype, bondDealType, workcalendar, calendars, firstRow, dateList, dfMap, basis);
            Map<String, Object> row = new HashMap<>();
            row.put("date_zero", date);
            row.put("disfactor_zero", df);
            row.put("zerorate_zero", struct_calZeroRate(referdate, frequency, basis, calendars, date, df));
            rows.add(row);
        }
        return rows;
    }

    /** Referdate plus a term such as 10D, 2W, 1M or 1Y. */
    private static LocalDate termDay(Date referdate, String point) {
        LocalDate start = referdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        int n = Integer.parseInt(point.substring(0, point.length() - 1));
        switch (point.charAt(point.length() - 1)) {
            case 'D':
                return start.plusDays(n);
            case 'W':
                return start.plusWeeks(n);
            case 'M':
                return start.plusMonths(n);
            case 'Y':
                return start.plusYears(n);
            default:
                throw new IllegalArgumentException("unknown date axis point: " + point);
        }
    }

    private static BigDecimal scale(double value) {
        return BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP);
    }
}
