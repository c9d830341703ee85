/*
 * Turns a comma-separated spec into date-range options and gives each option a label plus a start
 * and end date. Relative options compute their dates from TMGSManager's timestamp, normalised to
 * the start of the day, so the manager must exist when those dates are asked for. ALL_VALID_DATES
 * instead uses the minimum and maximum search dates passed to parseOptions.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMGSDateOption {

    public static final boolean DBG = false;

    public static enum TYPE {
        ALL_VALID_DATES,
        TODAY,
        YESTERDAY,
        XDAYS,
        XWEEKS,
        XMONTHS,
        XYEARS
    }

    protected TYPE mType;
    /**
     * The count of days, weeks, months or years for the X types; 0 for all others.
     */
    protected int mNum;

    protected Date mMinSearchDate;
    protected Date mMaxSearchDate;

    protected TMGSDateOption(TYPE type, int num, Date minSearchDate, Date maxSearchDate) {
        mType = type;
        mNum = num;
        mMinSearchDate = minSearchDate;
        mMaxSearchDate = maxSearchDate;
    }

    /**
     * Tokens are "0" for all dates, "0d" for today, "1d" for yesterday, and a number followed by
     * d, w, m or y. For example, "0,0d,7d,2w" gives ALL_VALID_DATES, TODAY, XDAYS 7 and XWEEKS 2
     * in that order. Tokens are not trimmed, so " 7d" fails to parse and is dropped; unknown
     * suffixes are skipped, and a null string yields an empty list.
     */
    public static List<TMGSDateOption> parseOptions(String optionsStr, Date minSearchDate, Date maxSearchDate) {
        List<TMGSDateOption> options = new ArrayList<>();

        try {
            String[] strOptions = optionsStr.split(",");
            for (int i = 0; i < strOptions.length; i++) {
                String s = strOptions[i];

                if (s.equals("0")) {
                    options.add(new TMGSDateOption(TYPE.ALL_VALID_DATES, 0, minSearchDate, maxSearchDate));
                } else if (s.equals("0d")) {
                    options.add(new TMGSDateOption(TYPE.TODAY, 0, minSearchDate, maxSearchDate));
                } else if (s.equals("1d")) {
                    options.add(new TMGSDateOption(TYPE.YESTERDAY, 0, minSearchDate, maxSearchDate));
                } else if (s.endsWith("d")) {
                    try {
                        int num = Integer.parseInt(s.substring(0, s.length() - 1));
                        options.add(new TMGSDateOption(TYPE.XDAYS, num, minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                } else if (s.endsWith("w")) {
                    try {
                        int num = Integer.parseInt(s.substring(0, s.length() - 1));
                        options.add(new TMGSDateOption(TYPE.XWEEKS, num, minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                } else if (s.endsWith("m")) {
                    try {
                        int num = Integer.parseInt(s.substring(0, s.length() - 1));
                        options.add(new TMGSDateOption(TYPE.XMONTHS, num, minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                } else if (s.endsWith("y")) {
                    try {
                        int num = Integer.parseInt(s.substring(0, s.length() - 1));
                        options.add(new TMGSDateOption(TYPE.XYEARS, num, minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                }
            }

        } catch (Throwable t) {
        }

        return options;
    }

    public String getOptionText(Context con) {
        switch (mType) {
            case ALL_VALID_DATES:
                return con.getString(R.string.p4p_tmgs_date_opt_all);
            case TODAY:
                return con.getString(R.string.p4p_tmgs_date_opt_today);
            case YESTERDAY:
                return con.getString(R.string.p4p_tmgs_date_opt_yesterday);
            case XDAYS:
                return con.getString(R.string.p4p_tmgs_date_opt_xdays, mNum);
            case XWEEKS:
                // A count of 1 gets its own singular string; other counts are formatted into the
                // plural one.
                if (mNum == 1) {
                    return con.getString(R.string.p4p_tmgs_date_opt_1week);
                }
                return con.getString(R.string.p4p_tmgs_date_opt_xweeks, mNum);
            case XMONTHS:
                if (mNum == 1) {
                    return con.getString(R.string.p4p_tmgs_date_opt_1month);
                }
                return con.getString(R.string.p4p_tmgs_date_opt_xmonths, mNum);
            case XYEARS:
                if (mNum == 1) {
                    return con.getString(R.string.p4p_tmgs_date_opt_1year);
                }
                return con.getString(R.string.p4p_tmgs_date_opt_xyears, mNum);
            default:
                return "";
        }
    }

    public Date getStartDate() {
        switch (mType) {
            case ALL_VALID_DATES:
                return mMinSearchDate;
            case TODAY:
                Date today = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                return today;
            case YESTERDAY:
                Calendar yesterday = Calendar.getInstance();
                yesterday.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(yesterday);
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                return yesterday.getTime();
            case XDAYS:
                Calendar xdays = Calendar.getInstance();
                xdays.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(xdays);
                // XDAYS includes today. For 7, the start is today's start minus 6 days, so on the
                // 10th the range starts on the 4th.
                xdays.add(Calendar.DAY_OF_YEAR, 1 - mNum);
                return xdays.getTime();
            case XWEEKS:
                Date startOfDay = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar xweeks = Calendar.getInstance();
                xweeks.setTime(startOfDay);
                // Weeks, months and years step back the full count from today's start. For
                // example, 2 weeks from the 15th gives the 1st.
                xweeks.add(Calendar.WEEK_OF_YEAR, -(mNum));
                return xweeks.getTime();
            case XMONTHS:
                Date startOfDay1 = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar xmonths = Calendar.getInstance();
                xmonths.setTime(startOfDay1);
                xmonths.add(Calendar.MONTH, -(mNum));
                return xmonths.getTime();
            case XYEARS:
                Date startOfDay2 = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar xyears = Calendar.getInstance();
                xyears.setTime(startOfDay2);
                xyears.add(Calendar.YEAR, -(mNum));
                return xyears.getTime();
            default:
                return mMinSearchDate;
        }
    }

    public Date getEndDate() {
        switch (mType) {
            case TODAY:
            case XDAYS:
            case XWEEKS:
            case XMONTHS:
            case XYEARS:
                // Every relative option except YESTERDAY ends at the start of today.
                return DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
            case YESTERDAY:
                Calendar yesterday = Calendar.getInstance();
                yesterday.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(yesterday);
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                DateUtils.normalizeToDayStart(yesterday);

                return yesterday.getTime();
            // ALL_VALID_DATES, and any other type, ends at the maximum search date given at parse
            // time.
            default:
                return mMaxSearchDate;
        }
    }
}
