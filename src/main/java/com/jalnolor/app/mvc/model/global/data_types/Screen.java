/*
 * Turns the event APIs' screenings into Screen values keyed to a film code. Start times are parsed
 * with SERVER_TIME_FORMAT in the device's time zone and stored as epoch seconds. The same pattern
 * reads the server clock in EventsGetServerTime. isCutoff and FormatTimeStampIntoSelectedSyntax
 * read dt back into local calendar time.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import com.jalnolor.app.mvc.model.global.data_types.appendix.FilmRelatedType;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_response.Screening;

import org.parceler.Parcel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One screening. dt is its start in seconds, emCode the film's code, screeningId and eventCode
 * what the booking URL takes.
 */
@Parcel
public class Screen implements FilmRelatedType {

    /**
     * How both event APIs write a screening's start and the server's current time, local time.
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd H:m:s";

    /**
     * Seconds since the epoch, stored as an int.
     */
    public int dt;
    public String emCode;
    /**
     * Starts empty, so a screening without attribute IDs still has a list to iterate.
     */
    public List<String> attrs = new ArrayList<>();
    public int siteId;
    public int screeningId;
    public String eventCode;

    public Screen() {
    }

    /**
     * Screenings whose start does not parse are left out.
     */
    public static List<Screen> transform(List<Screening> events) {
        List<Screen> screens = new ArrayList<>();
        // One formatter serves the whole loop. It is local to this call, so no other thread shares
        // it.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, new Locale(ValuesAppendix.LAN_LOCALE_CODE));
        for (Screening event : events) {
            try {
                Screen screen = new Screen();
                // The local time is parsed in the device's default time zone, and milliseconds are
                // divided by 1000 to give seconds.
                screen.dt = (int) (format.parse(event.dateTime).getTime() / 1000);
                screen.emCode = event.filmCode;
                if (event.attributeIds != null)
                    screen.attrs = event.attributeIds;
                screen.siteId = event.siteId;
                screen.screeningId = event.id;
                screen.eventCode = event.eventCode;
                screens.add(screen);
            } catch (ParseException e) {
                // A screening that fails to parse is logged and skipped, and the loop goes on with
                // the rest.
                e.printStackTrace();
            }
        }
        return screens;
    }

    /**
     * The server's time in seconds, read from a response's dt. Both sources write it alike, so
     * apiSource does not change the reading. A missing or unreadable dt gives the device's time.
     */
    public static long EventsGetServerTime(String dt, String apiSource) {
        if (dt != null) {
            try {
                return new SimpleDateFormat(SERVER_TIME_FORMAT, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).parse(dt).getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Falls back to the device clock in epoch seconds, the same unit the parsed value uses.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * True for a screening between 00:00 and 00:59, which belongs to the previous working day.
     */
    public boolean isCutoff() {
        // The Calendar uses the device's default zone, the same zone transform parsed dt in.
        Calendar calendar = Calendar.getInstance();
        // Multiplying by 1000L works in long. With current times near 1,700,000,000 seconds, the
        // product is far above the int maximum of 2,147,483,647.
        calendar.setTimeInMillis(dt * 1000L);
        return calendar.get(Calendar.HOUR_OF_DAY) == 0;
    }

    public String FormatTimeStampIntoSelectedSyntax(String pattern) {
        // pattern is a SimpleDateFormat pattern. For a 19:30 start, "HH:mm" gives "19:30", using
        // the app's language locale and the device's time zone.
        return new SimpleDateFormat(pattern, new Locale(ValuesAppendix.LAN_LOCALE_CODE)).format(new Date(dt * 1000L));
    }

    @Override
    public String getRelatedFilmCode() {
        return emCode;
    }
}
