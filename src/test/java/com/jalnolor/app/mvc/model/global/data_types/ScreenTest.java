/*
 * Checks that Screen.transform turns raw Screening responses into screens with epoch-second times,
 * film codes and a cutoff flag. It also checks EventsGetServerTime, which reads a time string for
 * a given API source or falls back to the device clock.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.network.cw_response.Screening;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ScreenTest {

    private static Screening event(int id, String dateTime) {
        Screening s = new Screening();
        s.id = id;
        s.siteId = 1;
        s.filmCode = "HO1";
        s.dateTime = dateTime;
        return s;
    }

    @Test
    public void screeningsBecomeScreensWithCutoffAfterMidnight() {
        ValuesAppendix.LAN_LOCALE_CODE = "en";
        // The unreadable third entry is dropped, leaving two screens; dt is in seconds in the
        // device time zone, and the 00:30 screening on the next day counts as a cutoff while 20:30
        // does not.
        List<Screen> screens = Screen.transform(Arrays.asList(
                event(1, "2025-06-01 20:30:00"), event(2, "2025-06-02 00:30:00"), event(3, "not a time")));

        assertEquals(2, screens.size());
        Screen evening = screens.get(0);
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.JUNE, 1, 20, 30, 0);
        assertEquals(c.getTimeInMillis() / 1000, evening.dt);
        assertEquals("HO1", evening.getRelatedFilmCode());
        assertEquals(0, evening.attrs.size());
        assertEquals("20:30", evening.FormatTimeStampIntoSelectedSyntax("HH:mm"));
        assertFalse(evening.isCutoff());
        assertTrue(screens.get(1).isCutoff());
    }

    @Test
    public void serverTimeIsReadFromTheResponseOrElseTheDevice() {
        ValuesAppendix.LAN_LOCALE_CODE = "en";
        Screen evening = Screen.transform(Arrays.asList(event(1, "2025-06-01 20:30:00"))).get(0);
        // For the BIGGER_PICTURE source, the same text parses to the same seconds that transform
        // produced.
        assertEquals(evening.dt, Screen.EventsGetServerTime("2025-06-01 20:30:00", ValuesAppendix.BIGGER_PICTURE));

        // For MAPI, a null or unreadable time falls back to the current device time, with one
        // second allowed for the clock to move during the call.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(Screen.EventsGetServerTime(null, ValuesAppendix.MAPI) - now) <= 1);
        assertTrue(Math.abs(Screen.EventsGetServerTime("soon", ValuesAppendix.MAPI) - now) <= 1);
    }
}
