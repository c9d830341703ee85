/*
 * Parses a span such as "10d", "3w", "2m" or "1y" into a count and a unit, then clamps a date
 * range so it is no longer than that span. getMaxEndDate adds the span to a start date and
 * getMinStartDate subtracts it from an end date. limitEndDate and limitStartDate use those results
 * to pull one end of the range closer to the other. All of these calculations reuse the single
 * Calendar held by the instance.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

public class TMGSDateRangeLimit {
    protected int mNumber;
    protected TYPE mType;

    /**
     * Scratch calendar reused by every date method; each call sets its time from the argument
     * before adding, so a result never depends on an earlier call.
     */
    protected Calendar mCalendar = Calendar.getInstance();

    public enum TYPE
    {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS;
    }

    protected TMGSDateRangeLimit()
    {
    }

    /**
     * Everything before the last character must parse as an int, and the last character picks the
     * unit, matched in lower case only. "14d" gives 14 DAYS, while "3x", "-2w", "5W" or "D" give
     * null. Any exception, such as a number too large for an int, is swallowed and also yields
     * null.
     */
    public static TMGSDateRangeLimit parseParam(String param)
    {
        if(param == null) return null;
        TMGSDateRangeLimit limit = new TMGSDateRangeLimit();

        try {
            limit.mNumber = Integer.parseInt(param.substring(0, param.length() - 1));
            if(limit.mNumber < 0) return null;

            if(param.endsWith("d")) limit.mType = TYPE.DAYS;
            else if(param.endsWith("w")) limit.mType = TYPE.WEEKS;
            else if(param.endsWith("m")) limit.mType = TYPE.MONTHS;
            else if(param.endsWith("y")) limit.mType = TYPE.YEARS;
            else return null;

            return limit;
        } catch (Throwable e) {}
        return null;
    }

    public Date getMaxEndDate(Date startDate)
    {
        switch (mType) {
            case DAYS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, mNumber);
                return mCalendar.getTime();
            case WEEKS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, mNumber);
                return mCalendar.getTime();
            case MONTHS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.MONTH, mNumber);
                return mCalendar.getTime();
            case YEARS:
                mCalendar.setTime(startDate);
                mCalendar.add(Calendar.YEAR, mNumber);
                return mCalendar.getTime();
        }
        // Reached only when mType matches no case, and all four enum values are handled above.
        return startDate;
    }

    public Date getMinStartDate(Date endDate)
    {
        switch (mType) {
            case DAYS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, -mNumber);
                return mCalendar.getTime();

            case WEEKS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, -mNumber);
                return mCalendar.getTime();

            case MONTHS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.MONTH, -mNumber);
                return mCalendar.getTime();

            case YEARS:
                mCalendar.setTime(endDate);
                mCalendar.add(Calendar.YEAR, -mNumber);
                return mCalendar.getTime();
        }
        return endDate;
    }

    /**
     * Returns the earlier of the current end and start plus the limit. With "7d", an end 10 days
     * after start becomes start plus 7 days, and an end 5 days after start is kept.
     */
    public Date limitEndDate(Date startDate, Date currentEndDate)
    {
        Date max = getMaxEndDate(startDate);
        if(max.after(currentEndDate)) return currentEndDate;
        else return max;
    }

    public Date limitStartDate(Date currentStartDate, Date endDate)
    {
        Date min = getMinStartDate(endDate);
        if(min.before(currentStartDate)) return currentStartDate;
        else return min;
    }
}
