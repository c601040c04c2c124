/*
 * Stand-in for the treasury base library's trade helper: working days are Monday to Friday, the
 * calendar's holidays are not known here.
 */
package kd.tmc.fbp.common.helper.business;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class TradeBusinessHelper {

    /** The day n working days after the date, at the same time of day; the calendar may be null. */
    public static Date callSettleDelayDate(DynamicObject calendar, Date date, int n) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        for (int left = n; left > 0; ) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                left--;
            }
        }
        return day.getTime();
    }
}
