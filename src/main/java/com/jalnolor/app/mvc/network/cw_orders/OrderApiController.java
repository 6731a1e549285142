/*
 * Fetches one order from the orders backend by booking and order id and maps its nested booking
 * into the app's e-ticket model. The mapping runs inside map, so a failure there ends the Single
 * with an error instead of throwing to the caller. One such failure is an id that Integer.parseInt
 * rejects.
 */
package com.jalnolor.app.mvc.network.cw_orders;

import com.jalnolor.app.mvc.model.global.data_types.BookingRegalResponse;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;
import com.jalnolor.app.mvc.model.global.data_types.Order;
import com.jalnolor.app.mvc.model.global.data_types.TicketRegalResponse;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Looks up a booking made on the booking web page and gives it as an e-ticket of the current
 * user, one detail item per seat. The Single is not scheduled; callers pick the threads.
 */
public class OrderApiController {

    interface OrderService {
        @GET("OrderById")
        Single<Order> getOrderById(@Query("bookingId") String bookingId, @Query("orderId") String orderId);
    }

    public Single<Eticket> getOrderById(String bookingId, String orderId) {
        return NetworkManager.getInstance().create(OrderService.class, ApiConfig.ApiType.ORDERS)
                .getOrderById(bookingId, orderId)
                .map(order -> toEticket(order.getBooking().getBooking()));
    }

    private static Eticket toEticket(BookingRegalResponse booking) {
        // This is null when no user is held, so the ticket and every seat item then carry no user
        // id.
        String userId = UserAppendix.getInstance() != null ? UserAppendix.getInstance().id : null;
        List<EticketDetailItem> items = new ArrayList<>();
        String eventName = null;
        int eventId = 0;
        // Without tickets the result has no items, a null event name and event id 0.
        if (booking.getTickets() != null) {
            for (TicketRegalResponse ticket : booking.getTickets()) {
                // Each pass overwrites the film name and the session id, so the values of the last
                // ticket are the ones kept.
                eventName = ticket.getMovieName();
                eventId = Integer.parseInt(ticket.getSessionId());
                double price = ticket.getPrice() != null ? ticket.getPrice() / 100 : 0;
                items.add(new EticketDetailItem(Integer.parseInt(ticket.getId()), booking.getTransactionId(), userId,
                        ticket.getCode(), ticket.getCode(), 1, ticket.getSeatRow() + ticket.getSeatNum(), price));
            }
        }
        return new Eticket(booking.getTransactionId(), booking.getBookingNumber(), eventName,
                Integer.parseInt(booking.getSiteId()), false, booking.getEventDate(), eventId, booking.getFilmCode(),
                booking.getRating(), booking.getScreenNum(), userId, booking.getDeliveryType(), items);
    }
}
