/*
 * Loads the signed-in user's e-tickets, first from the local database and otherwise from the
 * bookings API, and hands them to a weakly held listener. requestListOfEtickets is the entry
 * point: a non-empty cached list goes straight to receivedListOfEtickets, while an empty cache or
 * a bypass triggers a network fetch. Network results are converted, written to the database and
 * read back. receivedListOfEtickets then drops tickets more than a day old, attaches cinema and
 * film records, and delivers the list on the main thread. Failures become resource messages keyed
 * by negative codes and are reported through failedToFetchListOfEtickets.
 */
package com.jalnolor.app.mvc.model.pages.etickets_icon;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.global.prefs.ValuesAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.regal_response.BookingResponse;
import com.jalnolor.app.mvc.network.yp_booking.BookingApiController;
import com.jalnolor.app.mvc.network.yp_token.TokenApiController;
import com.jalnolor.app.mvc.services.PreferencesManager;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.HttpException;

public class MyEticketsIconModel extends MVCModelBaseDelegate {

    /**
     * Negative message codes mapped to localized strings; failedToFetchListOfEtickets only reports
     * codes that are present here.
     */
    private final SparseArray<String> availableMessages;
    private SharedPreferences sharedPreferences;

    /**
     * Subscriptions started by requestListOfEtickets and receivedListOfEtickets; the network
     * subscriptions in requestUpdatedEtickets are not added here.
     */
    private List<Disposable> disposableList = new ArrayList<>();
    /**
     * Held weakly so the model does not keep the listener alive; every delivery checks for null
     * and skips the callback once the listener has been collected.
     */
    private WeakReference<MyEticketsIconModelListener> weakListener;

    public MyEticketsIconModel(Resources resources, SharedPreferences sharedPreferences, MyEticketsIconModelListener listener) {
        this.weakListener = new WeakReference<>(listener);
        this.sharedPreferences = sharedPreferences;

        this.availableMessages = new SparseArray<>();
        availableMessages.put(-2, resources.getString(R.string.cinema_error));
        availableMessages.put(-3, resources.getString(R.string.my_etickets_no_etickets));
        availableMessages.put(-4, resources.getString(R.string.cinema_error_api_failed));
    }


    /**
     * With byPassUserDataCycle false, the database is read first on an I/O thread and the network
     * is used only when it returns no active tickets. With true, the cache is skipped and the
     * network is always queried. A missing UserAppendix instance leaves the user id null for the
     * database query.
     */
    public void requestListOfEtickets(boolean byPassUserDataCycle){
        if(!byPassUserDataCycle){
            Disposable disposable = Single.just("")
                    .subscribeOn(Schedulers.io())
                    .flatMap((Function<String, SingleSource<List<Eticket>>>) s -> {
                        List<Eticket> eticketList = new ArrayList<>();

                        String userID = null;
                        if(UserAppendix.getInstance() != null){
                            userID = UserAppendix.getInstance().id;
                        }

                        List<Eticket> dbEtickets = SQLCaller.getInstance().eticketHandler.getAllActiveEtickets(userID);
                        eticketList.addAll(dbEtickets);

                        return Single.just(eticketList);
                    })
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eticketList -> {
                                // Cached tickets are passed with fromDatabase true, so
                                // receivedListOfEtickets does not rewrite the database with them.
                                if(eticketList.size() > 0){
                                    receivedListOfEtickets(eticketList, true);
                                }else{
                                    requestUpdatedEtickets();
                                }
                            }, this::handleError);
            disposableList.add(disposable);
        }else{
            requestUpdatedEtickets();
        }

    }

    /**
     * Converts booking responses with transformRegalToEtickets and passes them to handleSuccess,
     * the same path the other booking source uses.
     */
    private void onRegalBookingsReceived(List<BookingResponse> regalBookings) throws Exception {
        List<Eticket> transformedRegalBookings = transformRegalToEtickets(regalBookings);
        handleSuccess(transformedRegalBookings);
    }

    private void onRegalBookingsError(Throwable throwable) throws Exception {
        handleError(throwable);
    }

    private void onBookingsReceived(List<com.jalnolor.app.mvc.network.cw_response.Eticket> bookings) throws Exception {
        List<Eticket> transformedBookings = transformToEtickets(bookings);
        handleSuccess(transformedBookings);
    }

    private void onBookingsError(Throwable throwable) throws Exception {
        handleError(throwable);
    }

    /**
     * Signed-out users get the -3 message. For signed-in users, an HTTP 401 or 403 from
     * getBookings triggers one token refresh: the new refresh token is saved under "refresh_token"
     * and getBookings is called again. doOnError only observes the failure, so the original error
     * still reaches onBookingsError. The listener therefore receives the -4 message before any
     * retried result arrives.
     */
    private void requestUpdatedEtickets() {

        if (UserAppendix.isLoggedIn) {
            BookingApiController bookingApiController = new BookingApiController();

            bookingApiController.getBookings()
                    .doOnError(throwable -> {
                        if (throwable instanceof HttpException) {
                            int statusCode = ((HttpException) throwable).code();
                            if (statusCode == 401 || statusCode == 403) {
                                TokenApiController tokenApiController = new TokenApiController(false);
                                tokenApiController.refreshToken(PreferencesManager.getInstance().getRefreshToken()).doOnSuccess(tokenResponse -> {
                                    sharedPreferences.edit().putString("refresh_token", tokenResponse.refreshToken).apply();

                                    // The retry has no refresh step of its own, so a second 401 or
                                    // 403 ends in onBookingsError.
                                    bookingApiController.getBookings()
                                            .subscribe(this::onBookingsReceived, this::onBookingsError);
                                }).subscribe(tokenResponse -> { }, this::onBookingsError);
                            }
                        }
                    }).subscribe(this::onBookingsReceived, this::onBookingsError);
        } else {
            failedToFetchListOfEtickets(-3);
        }
    }

    private void handleSuccess(List<Eticket> eticketList) {
        receivedListOfEtickets(eticketList, false);
    }

    /**
     * Each booking keeps its transaction and customer ids as strings. The film code is the poster
     * name with ".jpg" removed, so "abc.jpg" becomes "abc". The screen is the venue name with
     * "Screen " removed, so "Screen 5" becomes "5". String.replace removes every occurrence, not
     * only a suffix or prefix.
     */
    private List<Eticket> transformToEtickets(List<com.jalnolor.app.mvc.network.cw_response.Eticket> bookings) {
        List<Eticket> eTicketList = new ArrayList<>();
        for (com.jalnolor.app.mvc.network.cw_response.Eticket etkt : bookings) {
            String movieCode = etkt.eventPoster.replace(".jpg", "");

            String cinemaScreenNo = etkt.venueName.replace("Screen ", "");

            Eticket transformedEticket = new Eticket(
                    String.valueOf(etkt.transactionId),
                    etkt.referenceNumber,
                    etkt.eventName,
                    etkt.relatedSiteId,
                    etkt.refunded,
                    etkt.eventDate,
                    etkt.eventId,
                    movieCode,
                    etkt.eventRating,
                    cinemaScreenNo,
                    String.valueOf(etkt.customerId),
                    null,
                    null
            );

            eTicketList.add(transformedEticket);
        }
        return eTicketList;
    }

    /**
     * These bookings carry no event id, screen or customer, so those become 0 and empty strings.
     * The theatre code must be numeric, because Integer.parseInt throws NumberFormatException
     * otherwise.
     */
    private List<Eticket> transformRegalToEtickets(List<BookingResponse> bookings) {
        List<Eticket> eTicketList = new ArrayList<>();
        for (BookingResponse etkt : bookings) {
            String movieCode = etkt.movie.filmCode;

            Eticket transformedEticket = new Eticket(
                    String.valueOf(etkt.transaction.transactionId),
                    etkt.transaction.bookingID,
                    etkt.movie.title,
                    Integer.parseInt(etkt.theatre.theatreCode),
                    etkt.transaction.refunded,
                    etkt.transaction.showtime,
                    0,
                    movieCode,
                    etkt.movie.rating,
                    "",
                    "",
                    "1",
                    null
            );

            eTicketList.add(transformedEticket);
        }
        return eTicketList;
    }

    /**
     * Every error is reported with the -4 message, never -2 or -3.
     */
    private void handleError(Throwable error) {
        Log.d("ERROR", "Error fetching Etickets " + error.getMessage());

        failedToFetchListOfEtickets( -4);
    }

    /**
     * fromDatabase false means the list came from the network. In that case, when a user id is
     * known, the user's stored tickets are replaced and the list is reloaded from the database, so
     * the steps that follow work on stored rows. Without a user id, the network list is used
     * without being saved.
     */
    private void receivedListOfEtickets(final List<Eticket> etickets, final boolean fromDatabase) {
        String userID = null;
        if(UserAppendix.getInstance() != null){
            userID = UserAppendix.getInstance().id;
        }

        final String finalUserID = userID;
        Disposable disposable = Single.just(etickets)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<List<Eticket>, SingleSource<List<Eticket>>>) eticketList -> {

                    if(!fromDatabase) {
                        if (finalUserID != null) {
                            //delete all in the user domain
                            SQLCaller.getInstance().eticketHandler.beginTransaction();
                            SQLCaller.getInstance().eticketHandler.deleteAllEticketsAssociatedWithUser(finalUserID);

                            //then insert them
                            SQLCaller.getInstance().eticketHandler.InsertList(eticketList, false);

                            //now delete any eticket details that are not associated
                            SQLCaller.getInstance().eticketDetailsHandler.deleteAllUnlistedItems();
                            // The commit comes after the details cleanup, so the delete, the
                            // insert and the cleanup are applied together in one transaction.
                            SQLCaller.getInstance().eticketHandler.commitTransaction();

                            //Retrieve all etickets associated with the user
                            List<Eticket> dbEtickets = SQLCaller.getInstance().eticketHandler.getAllActiveEtickets(finalUserID);

                            //put etickets into the eticketList
                            eticketList = new ArrayList<>();
                            eticketList.addAll(dbEtickets);
                        }
                    }

                    //defines the format dates are stored in the database
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'H:m:s", new Locale(ValuesAppendix.LAN_LOCALE_CODE));

                    //object to declare expired items
                    List<Eticket> expiredObj = new ArrayList<>();

                    //list of cim to get assoc data
                    List<Integer>  siteIdList = new ArrayList<>();
                    List<String>  filmCodeList = new ArrayList<>();


                    //get cims
                    String cinemas = "";

                    // Each ticket goes either to expiredObj or to the lookup lists, so siteIdList
                    // and filmCodeList only cover tickets that will still be shown.
                    for(Eticket eticket : eticketList){

                        if(isExpiredEticket(sdf,eticket)){
                            expiredObj.add(eticket);
                        }else{
                            siteIdList.add(eticket.getSiteId());
                            filmCodeList.add(eticket.getFilmCode());
                        }
                    }

                    //Delete expired tickets
                    if(expiredObj.size() > 0) {
                        SQLCaller.getInstance().eticketHandler.deleteEtickets(expiredObj);
                    }

                    //remove expired tickets from the main array
                    for(Eticket exEtkt : expiredObj){
                        boolean matchFound = false;
                        // For each expired entry, only the first ticket with a matching
                        // transaction id is removed; matchFound stops the search there.
                        for(int i = 0; i < eticketList.size() && !matchFound; i++){
                            if( eticketList.get(i).getTransactionId() == exEtkt.getTransactionId()){
                                eticketList.remove(i);
                                matchFound = true;
                            }
                        }
                    }

                    if(siteIdList.size() > 0) {
                        // Site ids become a parenthesised text list, so [12, 40] gives "(12, 40)",
                        // which is passed as one string to getMapOfCinemas.
                        cinemas = "(" + TextUtils.join(", ", siteIdList) + ")";
                        //Get cinemas and assign to eticket
                        SparseArray<Cinema> cinemaSparseArray = SQLCaller.getInstance().cinemaHandler.getMapOfCinemas(cinemas);


                        //Get film data for the tickets
                        Map<String, Movie> movieMap =  SQLCaller.getInstance().movieHandler.getMapOfFilms(filmCodeList);

                        for (Eticket eticket: eticketList) {
                            // A site id with no cinema record yields null from the SparseArray,
                            // and a film code missing from movieMap yields a null film; both nulls
                            // are set on the ticket as they are.
                            Cinema cinema = cinemaSparseArray.get(eticket.getSiteId());
                            eticket.setAssociatedCinema(cinema);
                            Movie movie = movieMap.get(eticket.getFilmCode());
                            if(movie != null) {
                                // The full record is loaded once per Movie object, and that same
                                // object stays in movieMap, so later tickets with the same film
                                // code find it already loaded.
                                if (movie.getFullInstance() == null) {
                                    movie.setFullInstance(SQLCaller.getInstance().fullHandler.grabByCode(eticket.getFilmCode()));
                                    movieMap.put(eticket.getFilmCode(), movie);

                                }
                            }
                            eticket.setAssociatedFilm(movie);
                        }
                    }

                    return Single.just(eticketList);
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(list ->{
                            //handle response back in the manager
                            if(fromDatabase){
                                // The data-cycle timestamp is written only for lists that came
                                // from the database, not for network results.
                                ValuesAppendix.TypesCycle.USER_ETICKETS_LAST_UPDATE.InsertNewDataCycle(sharedPreferences);
                            }
                            MyEticketsIconModelListener weakListener = this.weakListener.get();
                            if(weakListener != null){
                                //returns the eticketList to the controller
                                weakListener.receiveListOfEtickets(list, fromDatabase);
                            }

                        }, this::handleError);
        disposableList.add(disposable);
    }

    /**
     * Yesterday is the current moment minus one day, so a ticket dated 25 hours ago is expired and
     * one dated 23 hours ago is kept. A date that fails to parse also counts as expired, so the
     * caller deletes that ticket from the database.
     */
    private boolean isExpiredEticket(SimpleDateFormat sdf, Eticket eticket) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        try{
            Date eticketDate = sdf.parse(eticket.getEventDate());
            if(eticketDate.before(yesterday.getTime())){
                return true;
            }
        }catch (ParseException e){
            return true;
        }
        return false;
    }

    /**
     * Codes without a message, and calls made after the listener is gone, are dropped without any
     * callback.
     */
    private void failedToFetchListOfEtickets(int msgID){
        //grab value
        String message = availableMessages.get(msgID);

        if(message!= null) {
            //dispatch values to the controller
            MyEticketsIconModelListener weakListener = this.weakListener.get();
            if (weakListener != null) {
                weakListener.failedToFetchListOfEtickets(message);
            }
        }
    }
}
