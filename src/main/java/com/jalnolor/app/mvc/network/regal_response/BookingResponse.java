/*
 * Gson target of a member booking, whose nested Movie, Transaction and Theatre mirror the answer's
 * objects. An object missing from the answer leaves its field null, and refunded defaults to
 * false.
 */
package com.jalnolor.app.mvc.network.regal_response;

/**
 * A member's booking: the film, the transaction and the theatre (theatreCode is numeric).
 */
public class BookingResponse {

    public Movie movie;
    public Transaction transaction;
    public Theatre theatre;

    public static class Movie {
        public String filmCode;
        public String title;
        public String rating;
    }

    public static class Transaction {
        public String transactionId;
        public String bookingID;
        public boolean refunded;
        public String showtime;
    }

    public static class Theatre {
        public String theatreCode;
    }
}
