/*
 * Checks how an Eticket is built in three ways. It builds one from an order that Gson reads, and
 * one from a JSON string whose reference, site and user are supplied by the caller. It also sends
 * a ticket through Parceler and an Android Parcel and reads it back. The ORDER template takes the
 * booking date through String.format, so a far-future date gives a ticket that can be canceled and
 * a past date gives one that cannot. setUp fixes the static locale and date formats in
 * ValuesAppendix that the formatted getters use.
 */
package com.jalnolor.app.mvc.model.global.data_types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EticketTest {

    /**
     * The only format slot, %s, takes the booking date; the order holds two tickets of one
     * session, priced 4200 and 3150 cents.
     */
    private static final String ORDER = "{\"Booking\":{\"Booking\":{\"BookingId\":\"B1\",\"BookingNumber\":\"REF1\",\"CinemaId\":\"7\","
            + "\"BookingDate\":\"%s\",\"DeliveryType\":\"1\",\"Tickets\":["
            + "{\"MovieName\":\"Alpha\",\"SessionId\":\"5001\",\"DeliveryType\":\"ADULT\",\"TicketSequenceNumber\":\"1\",\"PriceInCentes\":4200,\"SeatNumber\":\"7\",\"SeatRowId\":\"C\"},"
            + "{\"MovieName\":\"Alpha\",\"SessionId\":\"5001\",\"DeliveryType\":\"CHILD\",\"TicketSequenceNumber\":\"2\",\"PriceInCentes\":3150,\"SeatNumber\":\"8\",\"SeatRowId\":\"C\"}]}}}";

    @Before
    public void setUp() {
        // These statics are process-wide and ScreenTest also sets the locale code, so each test
        // sets them again.
        ValuesAppendix.LAN_LOCALE_CODE = "en";
        ValuesAppendix.ETICKET_ITEM_DATE_FORMAT = "dd/MM/yyyy";
        ValuesAppendix.ETICKET_ITEM_TIME_FORMAT = "HH:mm";
    }

    @Test
    public void orderBecomesTicketWithPriceQuantityAndDates() {
        Eticket eticket = Eticket.FormatEticketDetails(new Gson().fromJson(String.format(ORDER, "2099-06-01T20:30:00"), Order.class));

        assertEquals("B1", eticket.getTransactionId());
        assertEquals("REF1", eticket.getReferenceNumber());
        assertEquals(7, eticket.getSiteId());
        assertEquals(5001, eticket.getEventId());
        assertEquals("Alpha", eticket.getEventName());
        // The price is the sum of the items' cents over 100: 4200 + 3150 = 7350, giving 73.5; the
        // quantity counts the two entries, and the second item keeps its sequence number 2.
        assertEquals(73.5, eticket.getPrice(), 0.001);
        assertEquals(2, eticket.getTicketQuantity());
        assertEquals(2, eticket.getDetailItems().get(1).getId());
        // 2099-06-01T20:30:00 in the dd/MM/yyyy and HH:mm formats from setUp gives 01/06/2099 and
        // 20:30; because the date is in the future, the ticket can be canceled.
        assertEquals("01/06/2099", eticket.getEventDateInFormat());
        assertEquals("20:30", eticket.getEventTimeInFormat());
        assertTrue(eticket.isCancelable());
    }

    @Test
    public void inputJsonTakesTheCallersReferenceSiteAndUser() {
        // The reference, site and user come from the arguments rather than from the JSON's REF1
        // and 7; the 2020 date makes the ticket not cancelable.
        Eticket past = Eticket.FormatEticketDetailsFromInputJSON(String.format(ORDER, "2020-06-01T20:30:00"), "PAGE-REF", 3, "42");
        assertEquals("PAGE-REF", past.getReferenceNumber());
        assertEquals(3, past.getSiteId());
        assertEquals("42", past.getDetailItems().get(0).getUserId());
        assertFalse(past.isCancelable());

        // A JSON with no booking gives null, and a ticket built with the date text yesterday has a
        // sorted number of 0.
        assertNull(Eticket.FormatEticketDetailsFromInputJSON("{\"status\":\"ok\"}", "PAGE-REF", 3, "42"));
        assertEquals(0, new Eticket("T", "R", "E", 1, false, "yesterday", 0, "F", null, "1", null, null, null).getEventDataSortedNum());
    }

    @Test
    public void parcelledTicketKeepsItemsCinemaAndFilm() {
        Eticket eticket = Eticket.FormatEticketDetails(new Gson().fromJson(String.format(ORDER, "2099-06-01T20:30:00"), Order.class));
        eticket.setAssociatedCinema(new Cinema(7, "Central", "1 Road", "", 0.1, 51.5, "", -1, null, "", ValuesAppendix.MAPI));
        Movie film = new Movie("HO00A", "Alpha", "HO1", "2025-06-01", 0, null, true, ValuesAppendix.MAPI);
        film.setFullInstance(new Full("HO1", null, "", "", "", 120, new String[0], null));
        eticket.setAssociatedFilm(film);

        // The wrapped ticket is written into a Parcel, which is rewound to position 0 and read
        // back with this class's loader.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(Parcels.wrap(eticket), 0);
        parcel.setDataPosition(0);
        Parcelable read = parcel.readParcelable(getClass().getClassLoader());
        Eticket back = Parcels.unwrap(read);

        // After the round trip the second item still costs 31.5 (3150 cents), the cinema keeps its
        // name, and the film keeps an empty trailer URL and an empty attributes array rather than
        // null.
        assertEquals(31.5, back.getDetailItems().get(1).getPrice(), 0.001);
        assertEquals("Central", back.getAssociatedCinema().name);
        assertEquals("", back.getAssociatedFilm().getFullInstance().trailerUrl);
        assertEquals(0, back.getAssociatedFilm().getAttributes().length);
    }
}
