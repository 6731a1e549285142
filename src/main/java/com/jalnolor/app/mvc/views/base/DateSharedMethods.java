/*
 * Groups time-stamped screens into working days and formats working-day dates, where a working day
 * runs from 01:00 to 00:59 of the next calendar day. calculateWorkingDayForTimestamp is the core:
 * it takes milliseconds and returns the working day's start and end in seconds. SameDay, FindDay,
 * OrganizeByDays and the formatting helpers all test against or format those bounds. Screen and
 * DayHolder timestamps are in seconds, so callers multiply by 1000 before filling a Calendar. Date
 * text uses the locale built from ValuesAppendix.LAN_LOCALE_CODE.
 */
package com.jalnolor.app.mvc.views.base;

import android.content.res.Resources;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.DayHolder;
import com.jalnolor.app.mvc.model.global.data_types.Screen;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless static helpers; each Calendar is created per call with Calendar.getInstance, so it
 * uses the default time zone.
 */
public class DateSharedMethods {

    /**
     * True when dt (seconds) falls in calendar's working day. The range ends at 00:59:00, so
     * the last 59 seconds fall outside it. The 60-second check matches anything within a minute
     * either side of the 01:00 start, so 00:59:30 matches the working day that begins half a
     * minute later.
     */
    public static boolean  SameDay(Calendar calendar , long dt) {

        // The calendar is read in milliseconds, while the returned bounds are in seconds like dt.
        long[] workSchedule = calculateWorkingDayForTimestamp(calendar.getTimeInMillis());

        if ((dt >= workSchedule[0] && dt <= workSchedule[1]) // between the work-day timespan
                    || (Math.abs(workSchedule[0] - dt) <= 60)) // same 'starting' Date cause by adjusting to 00:00:00
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the index of the first holder whose dt lies in the working day containing dt
     * (seconds), or -1 for a null list or no match. Holders are scanned in list order, so
     * duplicates resolve to the earliest.
     */
    public static  int FindDay(List<DayHolder> dayHolders,long dt){
        if(dayHolders == null)
            return -1;

        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTimeInMillis(dt*1000);

        for (int i=0;i<dayHolders.size();i++) {
            if(SameDay(dayCalendar,dayHolders.get(i).dt)) {
                return i;
            }
        }

        return  -1;
    }

    /**
     * Sorts the caller's list in place by dt, then walks it, collecting consecutive screens that
     * share a working day into one DayHolder dated by that group's first screen; null or empty
     * input gives an empty list. Example: screens at 10:00 on day D, 00:30 on D+1 and 02:00 on D+1
     * give two holders, since 00:30 still belongs to D's working day (D 01:00 to D+1 00:59): one
     * dated D 10:00 with two screens, one dated D+1 02:00 with one.
     */
    public static List<DayHolder> OrganizeByDays(List<Screen> screenList){
        //get a sorted list such that dt follow by order
        if (screenList != null) {
            Collections.sort(screenList, new Comparator<Screen>() {
                @Override
                public int compare(Screen s1, Screen s2) {
                    return s1.dt - s2.dt;
                }
            });
        }

        List<DayHolder> dayHolders = new ArrayList<>();

        if(screenList!= null && screenList.size() != 0) {
            Calendar groupDay = Calendar.getInstance();

            Screen curr;
            List<Screen> screens = new ArrayList<>();

            long lastDayTimeStamp;
            lastDayTimeStamp = screenList.get(0).dt;
            groupDay.setTimeInMillis(lastDayTimeStamp*1000);

            for (int i = 0; i < screenList.size(); i++) {
                curr = screenList.get(i);

                // A screen outside the current working day closes the group: its list is stored
                // under the group's first timestamp before the next group starts.
                if( !SameDay(groupDay,curr.dt)){
                    DayHolder daH = new DayHolder((int) lastDayTimeStamp);
                    daH.events = screens;

                    dayHolders.add(daH);

                    // look for the date in the current dayHolder list
                    boolean dayFound = false;
                    // Searches the holders, including the one just added, for a working day that
                    // holds curr; a match has its list reopened and is removed, so it is added
                    // back, dated curr.dt, when this group closes.
                    for (int k = 0; k < dayHolders.size() && !dayFound; k++) {
                        DayHolder dayH = dayHolders.get(k);

                        Calendar holderDay = Calendar.getInstance();
                        holderDay.setTimeInMillis(dayH.dt*1000L);

                        if (SameDay(holderDay,curr.dt)) {
                            screens = dayH.events;
                            dayHolders.remove(k);
                            dayFound = true;
                        }
                    }

                    // No match, so curr starts a fresh list.
                    if(!dayFound) // opening new DayHolder obj
                        screens = new ArrayList<>();

                    // Later screens are now compared against curr's working day.
                    lastDayTimeStamp = curr.dt;
                    groupDay.setTimeInMillis(lastDayTimeStamp*1000);

                }

                screens.add(curr);
            }

            // The loop never closes the last group, so it is added here.
            DayHolder daH = new DayHolder((int) lastDayTimeStamp);
           daH.events = screens;
            dayHolders.add(daH);
        }

        return dayHolders;
    }

    /**
     * Takes milliseconds and returns {start, end} in seconds, relying on the lenient Calendar to
     * roll out-of-range hours into neighbouring days. Minutes and seconds are zeroed; leftover
     * milliseconds are dropped by the division. For 14:37 on day D the result is D 01:00:00 to D+1
     * 00:59:00; for 00:30 on D it is D-1 01:00:00 to D 00:59:00, because hour 0 still belongs to
     * the previous working day.
     */
    public static long[] calculateWorkingDayForTimestamp(long timeStamp) {

        long[] workingDay = new long[2];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        calendar.set(Calendar.MINUTE, 0);  // removing the minutes and seconds
        calendar.set(Calendar.SECOND, 0);

        /*
        - timeStamp could be of any time within a day
        - working day starts at 01:00 and end at 00:59
        - need to return an array with 2 timestamps
        - first is the working day beginning
        - second is the working day end
         */
        Calendar startOfWorkDay = Calendar.getInstance();
        startOfWorkDay.setTimeInMillis(calendar.getTimeInMillis());

        Calendar endOfWorkDay = Calendar.getInstance();
        endOfWorkDay.setTimeInMillis(calendar.getTimeInMillis());

        if (calendar.get(Calendar.HOUR_OF_DAY) >= 1)
        {
            startOfWorkDay.set(Calendar.HOUR_OF_DAY, 1);  // starting from 1am
            // Hour 24 rolls over to 00 of the next day.
            endOfWorkDay.set(Calendar.HOUR_OF_DAY, 24);  // ending in 00:59
            endOfWorkDay.set(Calendar.MINUTE, 59);
        }
        else // calendar.get(Calendar.HOUR_OF_DAY) == 0
        {
            // Hour -23 rolls back to 01:00 of the previous day.
            startOfWorkDay.set(Calendar.HOUR_OF_DAY, -23);  // starting from 1am
            endOfWorkDay.set(Calendar.HOUR_OF_DAY, 0);  // ending in 00:59
            endOfWorkDay.set(Calendar.MINUTE, 59);
        }

        workingDay[0] = startOfWorkDay.getTimeInMillis() / 1000;
        workingDay[1] = endOfWorkDay.getTimeInMillis() / 1000;

        return workingDay;
    }

    /**
     * timeStamp is in milliseconds; the text shows the start of its working day, so 00:30 on day D
     * formats as D-1.
     */
    public static String formatWorkDayForGivenTimestamp(long timeStamp, String dateFormat) {
        long[] workingTimeStampForDate = calculateWorkingDayForTimestamp(timeStamp);

        return new SimpleDateFormat(dateFormat, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).format(new Date(workingTimeStampForDate[0] * 1000));
    }


    /**
     * Both timestamps are in seconds. Gives todayString when the checked time is in the current
     * time's working day, tomorrowString when it is in the working day one calendar day later, and
     * otherwise the formatted start of its own working day; in that last case a current time of
     * zero or less gives an empty string.
     */
    public static String formatWorkDayForGivenTimestampRelativeToCurrentTime(long currentTimeStamp,
                                                                                    long dayToCheckTimeStamp,
                                                                                    String dateFormat,
                                                                                    String todayString,
                                                                                    String tomorrowString) {

        String weekDayForGivenTimestamp;

        long[] workingTimeStampForGivenDate = calculateWorkingDayForTimestamp(dayToCheckTimeStamp * 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeStamp * 1000);

        if (SameDay(calendar, dayToCheckTimeStamp))
        {
            weekDayForGivenTimestamp = todayString;
        }
        else
        {
            // Adding a date keeps the time of day, so from 00:30 on D (working day D-1) the check
            // moves to 00:30 on D+1, whose working day is D.
            calendar.add(Calendar.DATE, 1);

            if (SameDay(calendar, dayToCheckTimeStamp))
            {
                weekDayForGivenTimestamp = tomorrowString;
            }
            else
            {
                if (currentTimeStamp > 0)
                    weekDayForGivenTimestamp = new SimpleDateFormat(dateFormat, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).format(new Date(workingTimeStampForGivenDate[0] * 1000));
                else
                    weekDayForGivenTimestamp = "";
            }
        }

        return weekDayForGivenTimestamp;

    }

    /**
     * dt is in seconds. Fills the cutoff message with the full weekday names of the working day's
     * start and end, so a working day starting Monday 01:00 yields Monday and Tuesday.
     */
    public static String getCutoffWarningMessageForScreen(Resources resources, long dt) {
        String dateFormat = "EEEE";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, new Locale(ValuesAppendix.LAN_LOCALE_CODE));
        long[] workingTimeStampForGivenDate = calculateWorkingDayForTimestamp(dt * 1000);

        return resources.getString(R.string.screens_icon_cutoff_warning_message, simpleDateFormat.format(new Date(workingTimeStampForGivenDate[0] * 1000)), simpleDateFormat.format(new Date(workingTimeStampForGivenDate[1] * 1000)));
    }

    /**
     * Returns the first screen whose isCutoff() is true, or null if none; events must not be null,
     * since the for-each would throw.
     */
    public static Screen findScreenWithCutoffTime(List<Screen> events) {
        for (Screen screen : events) {
            if (screen.isCutoff()) {
                return screen;
            }
        }

        return null;
    }
}
