/*
 * Stand-in for the treasury base library's date utilities.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class TcDateUtils {

    /** The date the text gives in the pattern; null for an empty text. */
    public static Date stringToDate(String text, String pattern) {
        if (EmptyUtil.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The start of the date's day, or with startOfDay false the last millisecond of it. */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        return startOfDay ? Date.from(day.atStartOfDay(zone).toInstant())
                : new Date(Date.from(day.plusDays(1).atStartOfDay(zone).toInstant()).getTime() - 1);
    }
}
