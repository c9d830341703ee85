package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One renewal period of an auto renewing subscription.
 */
public class AutoAboPeriod {

    public final Date start;
    public final Date end;

    private AutoAboPeriod(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the consecutive periods of periodDays days from firstStart up to the one containing now (at least one)
     */
    public static List<AutoAboPeriod> calcPeriods(Date firstStart, Date now, int periodDays) {
        List<AutoAboPeriod> periods = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(firstStart);
        // The do-while always yields at least one period, even when now is before firstStart. An
        // end equal to now starts another period. Example: periodDays 30 and now at day 45 give
        // days 0–30 and 30–60.
        do {
            Date start = cal.getTime();
            cal.add(Calendar.DAY_OF_YEAR, periodDays);
            periods.add(new AutoAboPeriod(start, cal.getTime()));
        } while (!cal.getTime().after(now));
        return periods;
    }
}
