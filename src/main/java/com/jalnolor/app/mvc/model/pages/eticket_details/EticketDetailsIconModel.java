/*
 * Fetches, caches and cancels e-tickets, reporting results to one weakly held listener. Each
 * public entry point replaces that listener, and results are routed by casting it to the fetch or
 * actions sub-interface. A ClassCastException means the listener lacks that sub-interface, and the
 * result is dropped. Every fetch path ends in successfullyFetchedEticketDetails, which saves the
 * ticket locally when needed and attaches its cinema and film on an io thread. Failure handlers
 * notify the listener and then dispose and clear all pending subscriptions.
 */
package com.jalnolor.app.mvc.model.pages.eticket_details;

import android.content.res.Resources;
import android.util.SparseArray;

import androidx.core.util.Pair;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.eticket_details.EticketDetailsIconModelMethods;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.data_types.Cinema;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.model.global.data_types.EticketDetailItem;
import com.jalnolor.app.mvc.model.global.data_types.Movie;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.cw_mycineworld.MyJalnolorApiController;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EticketDetailsIconModel extends MVCModelBaseDelegate
        implements EticketDetailsIconModelMethods {

    private MyJalnolorApiController myJalnolorApiController;
    private List<Disposable> disposableList;
    /**
     * Starts as a reference to null, so callbacks made before any public call find no listener.
     */
    private WeakReference<EticketDetailsIconModelListener> eticketIconModelListener;
    /**
     * Error key to localized text; these keys are looked up here, and the map is also passed to
     * the cancel request.
     */
    private final Map<String, String> availableMessages;

    public EticketDetailsIconModel(Resources resources) {
        this.myJalnolorApiController = new MyJalnolorApiController();
        this.disposableList = new ArrayList<>();
        this.eticketIconModelListener = new WeakReference<>(null);
        this.availableMessages = new HashMap<>();
        this.availableMessages.put("NETWORK_ERROR",
                resources.getString(R.string.cinema_error));
        this.availableMessages.put("API_PARSING_ERROR",
                resources.getString(R.string.cinema_error_api_failed));
        this.availableMessages.put("NO_DATA",
                resources.getString(R.string.eticket_cancel_error_no_data));
        this.availableMessages.put("INVALID_INPUT_PARAMETER",
                resources.getString(R.string.eticket_cancel_error_invalid_data));
        this.availableMessages.put("MISSING_DETAILS_DATA",
                resources.getString(R.string.eticket_details_error_missing_data));
        this.availableMessages.put("UNHANDLED_EXCEPTION",
                resources.getString(R.string.eticket_cancel_error_payment_error));
    }

    // Async Methods

    private void getEticketDetails(final int siteId, final String bookingReference) {
        // The formatted ticket is accepted only when its transaction id equals the requested
        // booking reference; any other id is reported as an API parsing error.
        Disposable disposable = this.myJalnolorApiController.getTicketDetails(siteId, bookingReference)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    Eticket eticket = Eticket.FormatEticketDetails(data);
                    if (eticket.getTransactionId().equals(bookingReference)) {
                        // This eticket has right transaction ID
                        successfullyFetchedEticketDetails(eticket, false);
                    } else {
                        // This eticket has wrong transaction ID - Bad data
                        failedToFetchEticketDetails(this.availableMessages.get("API_PARSING_ERROR"));
                    }
                }, error -> {
                    // Any failure of this request is reported as a network error, which also
                    // clears all pending disposables.
                    failedDueToNetworkError(this.availableMessages.get("NETWORK_ERROR"));
                });
        this.disposableList.add(disposable);
    }

    /**
     * The message shown to the user is the throwable's message, so the cancel call decides the
     * text, possibly from availableMessages.
     */
    @Override
    public void cancelEticket(final int siteId, final String bookingReference, EticketDetailsIconModelActionsListener delegate) {
        // Set delegate to listen for actions results
        this.eticketIconModelListener = new WeakReference<>(delegate);

        Disposable disposable = this.myJalnolorApiController.cancelEticket(siteId, bookingReference, this.availableMessages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // Successfully canceled eticket
                    successfullyCanceledEticket(siteId, bookingReference);
                }, error -> {
                    // Failed to cancel eticket
                    failedToCancelEticket(error.getMessage());
                });

        this.disposableList.add(disposable);
    }

    // Fetching methods

    @Override
    public void requestEticketDetails(final int siteId, final String customerId, final String bookingReference, boolean forceLoad, final EticketDetailsIconModelFetchListener delegate) {
        // Set delegate to listen for fetch results
        this.eticketIconModelListener = new WeakReference<>(delegate);

        // The network is used directly only when forceLoad is set and a customer id exists.
        // Otherwise the database is tried first, and the network is used only if no detail items
        // are stored and a customer id exists.
        final boolean customerNotNull = customerId != null;
        if (forceLoad && customerNotNull) {
            // Allowed to load from network and customerId isn't null
            getEticketDetails(siteId, bookingReference);
        } else {
            // The empty value only moves the database read onto the io scheduler.
            Disposable disposable = Single.just("")
                    .subscribeOn(Schedulers.io())
                    .map(data -> {
                        // Try loading from database
                        Eticket eticket = SQLCaller.getInstance().eticketHandler.getEticket(bookingReference, customerId);
                        boolean needsLoadingDetails = true;
                        if (eticket != null) {
                            // Eticket exists in DB
                            // Reload details anyway
                            eticket.setDetailItems(SQLCaller.getInstance().eticketDetailsHandler.getItems(bookingReference));
                            // A stored ticket with zero detail items still counts as needing
                            // details.
                            if (eticket.getDetailItems().size() != 0) {
                                needsLoadingDetails = false;
                            }
                        }
                        // first is null when the ticket is not in the database; second is then
                        // true, so first is not read.
                        return new Pair<>(eticket, needsLoadingDetails);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> {
                        if (pair.second) {
                            // Needs loading details - load from network if possible
                            if (customerId != null) {
                                getEticketDetails(siteId, bookingReference);
                            } else {
                                // Show error message - missing eticket details
                                failedToFetchEticketDetails(this.availableMessages.get("MISSING_DETAILS_DATA"));
                            }
                        } else {
                            // Loaded eticket (and items)
                            successfullyFetchedEticketDetails(pair.first, true);
                        }
                    }, error -> {
                        // Loading from database failed
                        failedToFetchEticketDetails("");
                    });
            this.disposableList.add(disposable);
        }

    }

    @Override
    public void convertEticketDetailsFromInputJSON(String jsonResponse, String bookingReference, final int siteId, EticketDetailsIconModelFetchListener delegate) {
        // Set delegate to listen for fetch results
        this.eticketIconModelListener = new WeakReference<>(delegate);

        Disposable disposable = Single.just(jsonResponse)
                .subscribeOn(Schedulers.io())
                .map(jsonString -> {
                    UserAppendix user = UserAppendix.getInstance();
                    // The customer id is null when no user instance exists; a null result means
                    // parsing failed.
                    return Eticket.FormatEticketDetailsFromInputJSON(jsonString, bookingReference, siteId, user != null ? user.id : null);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eticket -> {
                    if (eticket != null) {
                        // Correctly parsed eticket
                        successfullyFetchedEticketDetails(eticket, false);
                    } else {
                        // Failed to parse eticket and its details - set listener to show error message
                        failedToFetchEticketDetails("");
                    }
                }, error -> {
                    // Parsing threw an exception
                    failedToFetchEticketDetails("");
                });
        this.disposableList.add(disposable);
    }

    /**
     * Takes a ticket the caller already has and saves it and enriches it like a network result.
     */
    @Override
    public void getEticketAndContinue(Eticket eticket, EticketDetailsIconModelFetchListener delegate) {
        // Set delegate to listen for fetch results
        this.eticketIconModelListener = new WeakReference<>(delegate);
        // Immediately submit this eticket as fetched successfully - does not need details from any source
        successfullyFetchedEticketDetails(eticket, false);
    }

    // Async methods results methods

    private void successfullyCanceledEticket(final int siteId, final String transactionId) {
        // Load EticketObject from DB
        SQLCaller.getInstance().eticketHandler.getEticket(transactionId, UserAppendix.getInstance().id);
        // Load details
        List<EticketDetailItem> detailItems = SQLCaller.getInstance().eticketDetailsHandler.getItems(transactionId);
        // Delete EticketDetails
        SQLCaller.getInstance().eticketHandler.beginTransaction();
        // Runs after the server confirms the cancellation. The detail items were read above, so
        // their prices can still be summed after these rows are deleted; both deletes sit between
        // one begin and commit.
        SQLCaller.getInstance().eticketHandler.deleteEticket(siteId, transactionId);
        SQLCaller.getInstance().eticketDetailsHandler.deleteItems(transactionId);
        SQLCaller.getInstance().eticketHandler.commitTransaction();
        // Show 'Eticket Canceled' success message
        try {
            EticketDetailsIconModelActionsListener controller = (EticketDetailsIconModelActionsListener) this.eticketIconModelListener.get();
            if (controller != null) {
                controller.successfullyCanceledEticket(this.sumEticketPrice(detailItems));
            }
        } catch (ClassCastException ex) {
            // Listener does not handle action results
        }
    }

    /**
     * A null list gives 0.0; items priced 8.5 and 6.0 give 14.5.
     */
    private Double sumEticketPrice(List<EticketDetailItem> items) {
        Double sum = 0.0;
        if (items != null) {
            for (EticketDetailItem item : items) {
                sum += item.getPrice();
            }
        }
        return sum;
    }

    private void failedToCancelEticket(String message) {
        try {
            EticketDetailsIconModelActionsListener controller = (EticketDetailsIconModelActionsListener) this.eticketIconModelListener.get();
            if (controller != null) {
                controller.failedToCancelEticket(message);
            }
        } catch (ClassCastException ex) {
            // Listener does not handle action results
        }
        // The listener is notified before pending work is disposed.
        this.clearDisposables();
    }

    /**
     * Disposes each live subscription and empties the list, so later requests start from a fresh
     * list.
     */
    private void clearDisposables() {
        for (Disposable disp :
                this.disposableList) {
            if (!disp.isDisposed()) {
                disp.dispose();
            }
        }
        this.disposableList.clear();
    }

    private void failedDueToNetworkError(String message) {
        EticketDetailsIconModelListener controller = this.eticketIconModelListener.get();

        if (controller != null) {
            controller.failedDueToNetworkError(message);
        }

        this.clearDisposables();
    }

    private void successfullyFetchedEticketDetails(final Eticket eticket, final boolean alreadySavedToDB) {
        // When the ticket is not yet stored, it is saved with its items first. Then its cinema and
        // film are loaded and attached; all of this runs on the io scheduler.
        Disposable disposable = Single.just(eticket)
                .subscribeOn(Schedulers.io())
                .map(data -> {
                    if (!alreadySavedToDB) {
                        // If not saved to DB yet, insert Eticket and its details to DB for further fetching
                        SQLCaller.getInstance().eticketHandler.InsertItem(eticket);
                        // Save eticket Detail Items
                        SQLCaller.getInstance().eticketDetailsHandler.deleteItems(eticket.getTransactionId());
                        SQLCaller.getInstance().eticketDetailsHandler.InsertList(eticket.getDetailItems(), true);
                    }

                    // Load and set Eticket Cinema and Movie into Eticket object inThread
                    // Get cinema
                    SparseArray<Cinema> cinemaSparseArray = SQLCaller.getInstance().cinemaHandler.getMapOfCinemas("( " + eticket.getSiteId() + " )");
                    // Get movie
                    Map<String, Movie> movieMap = SQLCaller.getInstance().movieHandler.getMapOfFilms(Collections.singletonList(eticket.getFilmCode()));
                    Cinema cinema = cinemaSparseArray.get(eticket.getSiteId());
                    Movie movie = movieMap.get(eticket.getFilmCode());
                    // A cinema or film missing from the database leaves that association unset,
                    // but the ticket is still reported as fetched.
                    if (cinema != null) {
                        eticket.setAssociatedCinema(cinema);
                    }
                    if (movie != null) {
                        eticket.setAssociatedFilm(movie);
                    }
                    return data;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    try {
                        // Successfully fetched eticket and details
                        EticketDetailsIconModelFetchListener controller = (EticketDetailsIconModelFetchListener) this.eticketIconModelListener.get();
                        if (controller != null) {
                            controller.successfullyFetchedEticketDetails(eticket);
                        }
                    } catch (ClassCastException ex) {
                        // Listener does not handle fetch results
                    }
                }, error -> {
                    // Saving or loading from database failed
                    failedToFetchEticketDetails("");
                });
        this.disposableList.add(disposable);
    }

    /**
     * Failures pass through the fetch sub-interface only, then dispose and clear all pending
     * subscriptions.
     */
    private void failedToFetchEticketDetails(String message) {
        try {
            EticketDetailsIconModelFetchListener controller = (EticketDetailsIconModelFetchListener) this.eticketIconModelListener.get();
            // Failed to fetch eticket and its details
            if (controller != null) {
                controller.failedToFetchEticketDetails(message);
            }
        } catch (ClassCastException ex) {
            // Listener does not handle fetch results
        }
        this.clearDisposables();
    }
}
