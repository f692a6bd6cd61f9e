/*
 * Pairs a timestamp with a log message and renders it as minutes:seconds.millis followed by the
 * text, for example "05:07.042 msg"; the hour is left out.
 */
package com.zallania.alv2core.data;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BleLog {
    public Date time;
    public String msg;
    public BleLog(Date time, String msg) {
        this.time = time;
        this.msg = msg;
    }

    @Override
    public String toString() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        return String.format(Locale.JAPANESE,
                "%02d:%02d.%03d %s",
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND),
                msg);
    }
}
