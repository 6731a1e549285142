/*
 * Runs the account models and API controllers that the pages use against a LocalServer loaded with
 * sample data; the server's base URL is passed through a system property. setUp also clears the
 * current user, marks nobody as logged in and creates the SQLCaller. tearDown stops the server and
 * resets the RxJava plugins, so an error handler set in one test does not leak into the next. Each
 * listener appends to got in call order, and the tests assert on those positions. Logins go
 * through withCaptcha, which runs the SafetyNet reCAPTCHA step on a Robolectric activity and
 * passes its token on.
 */
package com.jalnolor.app.mvc.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.safetynet.SafetyNet;
import com.jalnolor.app.R;
import com.jalnolor.app.mvc.model.global.data_types.Eticket;
import com.jalnolor.app.mvc.application.TestCinYPApplication;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModel;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelActionsListener;
import com.jalnolor.app.mvc.model.pages.eticket_details.EticketDetailsIconModelFetchListener;
import com.jalnolor.app.mvc.model.pages.etickets_icon.MyEticketsIconModel;
import com.jalnolor.app.mvc.model.pages.etickets_icon.MyEticketsIconModelListener;
import com.jalnolor.app.mvc.model.pages.my_jalnolor.MyJalnolorModel;
import com.jalnolor.app.mvc.model.pages.my_jalnolor.MyJalnolorModelListener;
import com.jalnolor.app.mvc.model.pages.my_yesplanet.MyYesplanetModel;
import com.jalnolor.app.mvc.model.pages.my_yesplanet.MyYesplanetModelListener;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.manager.ApiConfig;
import com.jalnolor.app.mvc.network.yp_request.Consents;
import com.jalnolor.app.mvc.network.yp_request.Customer;
import com.jalnolor.app.mvc.network.yp_request.UserRequest;
import com.jalnolor.app.mvc.network.yp_token.TokenApiController;
import com.jalnolor.app.mvc.network.yp_users.UserApiController;
import com.jalnolor.app.mvc.services.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import retrofit2.HttpException;
import stubs.server.LocalServer;

/**
 * The account backends through the models as the pages call them, against a fresh local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsAgainstLocalServerTest {

    /**
     * The status code that a failed login reports for a wrong password, compared with the Integer
     * values the listeners record.
     */
    private static final int BAD_CREDENTIALS = NetworkAppendix.PostLoginResult.LOGIN_CREDENTIALS_FAILED.code;

    private LocalServer server;
    private Application app;
    private SharedPreferences prefs;
    /** What the listeners got, in order; the models hold their listeners weakly, so they are kept here. */
    private final List<Object> got = new ArrayList<>();
    /**
     * The current listener, held strongly so it stays reachable; setting it to null is how a test
     * lets its page be collected.
     */
    private Object listener;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0, "stubs/data/sample.json");
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        prefs = RepositoriesAgainstLocalServerTest.setUpWithoutTheApplication(app);
        // Clears the static current user, so getInstance cannot return a login made by an earlier
        // test.
        TestCinYPApplication.reset(UserAppendix.class, "currentUser");
        UserAppendix.isLoggedIn = false;
        SQLCaller.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApiConfig.SERVER_PROPERTY);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** The pages' reCAPTCHA step, then the call with its token. */
    private static void withCaptcha(Consumer<String> call) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The success listener runs on the main looper, so idling the looper is what makes the
        // call happen before this method returns.
        SafetyNet.getClient(activity).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(response -> call.accept(response.getTokenResult()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records a successful login as the user or the response string, and a failure as its status
     * code; the listener is kept in the field so the test controls its lifetime.
     */
    private MyJalnolorModel myJalnolorModel() {
        MyJalnolorModelListener l = new MyJalnolorModelListener() {
            public void loginWasSuccessful(String responseString, boolean isJalnolorLogin) { got.add(responseString); }
            public void loginWasSuccessful(UserAppendix user, boolean isJalnolorLogin) { got.add(user); }
            public void loginHasFailed(int statusCode, Boolean isJalnolorLogin) { got.add(statusCode); }
        };
        listener = l;
        return new MyJalnolorModel(app.getResources(), l);
    }

    @Test
    public void myJalnolorLoginRefusesAWrongPasswordAndSignsInWithTheRightOne() {
        MyJalnolorModel model = myJalnolorModel();
        withCaptcha(token -> model.requestAuthenticationValidation("dana@example.com", "harbour2026", token));
        // A wrong-case password first, then the right one: the first records BAD_CREDENTIALS, and
        // the second records the user, who must also be the global UserAppendix instance.
        withCaptcha(token -> model.requestAuthenticationValidation("dana@example.com", "Harbour2026", token));

        assertEquals(BAD_CREDENTIALS, got.get(0));
        UserAppendix dana = (UserAppendix) got.get(1);
        assertEquals(Integer.valueOf(1), dana.favoriteSiteId);
        assertFalse(dana.userLongJwtToken.isEmpty());
        assertSame(dana, UserAppendix.getInstance());
    }

    /** The page that asked is gone (collected) before the answers come: they are dropped, the login still holds. */
    @Test
    public void myJalnolorLoginAnsweredAfterItsPageIsGoneIsDropped() {
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        MyJalnolorModel model = myJalnolorModel();
        // Drops the only strong reference and calls System.gc() up to 100 times until the weak
        // reference clears, so the page is truly gone before the logins start.
        WeakReference<Object> page = new WeakReference<>(listener);
        listener = null;
        for (int i = 0; i < 100 && page.get() != null; i++) System.gc();
        assertNull(page.get());

        withCaptcha(token -> model.requestAuthenticationValidation("dana@example.com", "harbour2026", token));
        withCaptcha(token -> model.requestAuthenticationValidation("dana@example.com", "Harbour2026", token));
        // Errors that RxJava routes to its handler are collected in crashes, and none may appear;
        // the successful login still marks the user as logged in.
        assertEquals(Collections.emptyList(), crashes);
        assertTrue(UserAppendix.isLoggedIn);
    }

    @Test
    public void myYesplanetLoginRefusesAWrongPasswordAndFetchesTheUserWithTheStoredToken() {
        MyYesplanetModelListener l = new MyYesplanetModelListener() {
            public void loginWasSuccessful(UserAppendix user) { got.add(user); }
            public void loginHasFailed(int statusCode, Boolean isJalnolorLogin) { got.add(statusCode); }
            public void dismissDialog() { }
            public Context getContext() { return app; }
        };
        listener = l;
        MyYesplanetModel model = new MyYesplanetModel(app.getResources(), l);
        // The first password is refused for this account and the second accepted; the user then
        // fetched must carry the same token that preferences hold as the access token.
        withCaptcha(token -> model.requestAuthenticationValidation("omer@example.com", "Harbour2026", token));
        withCaptcha(token -> model.requestAuthenticationValidation("omer@example.com", "Planets2026", token));

        assertEquals(BAD_CREDENTIALS, got.get(0));
        UserAppendix omer = (UserAppendix) got.get(1);
        assertTrue(omer.marketingConsent);
        assertEquals(PreferencesManager.getInstance().getAccessToken(), omer.userLongJwtToken);
    }

    @Test
    public void signUpStoresANewUserOnceAndItsTokenUpdatesIt() throws Exception {
        UserApiController users = new UserApiController(true);
        UserRequest maya = new UserRequest("Maya", "Ron", "maya@example.com", "+972531234567", "Orchard2026", true);
        // blockingGet waits for the single: the first signup gets id 44, and the same request
        // again fails with an HTTP error whose body mentions Already.
        assertEquals("44", users.signup(maya, "captcha").blockingGet().id);
        try {
            users.signup(maya, "captcha").blockingGet();
            fail("signed up twice");
        } catch (HttpException e) {
            assertTrue(e.response().errorBody().string().contains("Already"));
        }

        // The edit page sends the stored token with the changed details.
        Customer changed = new Customer();
        changed.firstName = "Maia";
        changed.lastName = "Ron";
        changed.email = "maya@example.com";
        changed.phoneNumber = "+972531234567";
        changed.consents = new Consents();
        changed.consents.marketingConsent = true;
        // The access token now stored is used both to update the customer and to log in again, and
        // that login returns the changed first name and consent.
        String token = PreferencesManager.getInstance().getAccessToken();
        users.updateUser(token, changed).blockingGet();
        UserAppendix updated = users.login(token).blockingGet();
        assertEquals("Maia", updated.name);
        assertTrue(updated.marketingConsent);
    }

    @Test
    public void eticketsOfALoggedInUserComeAfterTheExpiredTokenIsRefreshed() {
        // After a login, the stored access token is overwritten with expired; the e-ticket request
        // must get a new one, which the last assertion checks by the token having changed.
        new TokenApiController(false).login("dana@example.com", "Harbour2026", "captcha").blockingGet();
        PreferencesManager.getInstance().setAccessToken("expired");
        UserAppendix.setGlobalInstance(new UserAppendix("42", "Dana", "Levi", "dana@example.com", "", "+972501112223"));
        MyEticketsIconModelListener l = new MyEticketsIconModelListener() {
            public void receiveListOfEtickets(List<Eticket> eticketList, boolean cachedResponse) { got.add(eticketList); }
            public void failedToFetchListOfEtickets(String message) { got.add(message); }
        };
        listener = l;

        // The list is read from got right after the call, so it must already be delivered by then;
        // it holds two tickets, the second being T8001.
        new MyEticketsIconModel(app.getResources(), prefs, l).requestListOfEtickets(true);

        List<?> tickets = (List<?>) got.get(0);
        assertEquals(2, tickets.size());
        assertEquals("T8001", ((Eticket) tickets.get(1)).getTransactionId());
        assertNotEquals("expired", PreferencesManager.getInstance().getAccessToken());
    }

    @Test
    public void cancelAfterSigningInAgainRefundsTheTicketOnce() {
        // Signs in first, so the details and cancel calls below run for a logged-in user; that
        // login fills got.get(0).
        MyJalnolorModel login = myJalnolorModel();
        withCaptcha(token -> login.requestAuthenticationValidation("dana@example.com", "Harbour2026", token));
        EticketDetailsIconModelActionsListener l = new EticketDetailsIconModelActionsListener() {
            public void successfullyCanceledEticket(Double sum) { got.add(sum); }
            public void failedToCancelEticket(String message) { got.add(message); }
            public void failedDueToNetworkError(String message) { got.add(message); }
        };
        EticketDetailsIconModelFetchListener details = new EticketDetailsIconModelFetchListener() {
            public void successfullyFetchedEticketDetails(Eticket eticket) { got.add(eticket); }
            public void failedToFetchEticketDetails(String errorMessage) { got.add(errorMessage); }
            public void failedDueToNetworkError(String message) { got.add(message); }
        };
        // Both listeners are kept in one array field, so neither can be collected while the model
        // runs.
        listener = new Object[]{l, details};
        EticketDetailsIconModel model = new EticketDetailsIconModel(app.getResources());

        model.requestEticketDetails(1, "42", "T8001", true, details);
        model.cancelEticket(1, "T8001", l);
        model.cancelEticket(1, "T8001", l);

        // Details arrive at position 1 with two items; the first cancel refunds 84.0, and
        // cancelling the same ticket again reports the invalid-data message, so the ticket is
        // refunded only once.
        assertEquals(2, ((Eticket) got.get(1)).getDetailItems().size());
        assertEquals(84.0, (Double) got.get(2), 0.001);
        assertEquals(app.getString(R.string.eticket_cancel_error_invalid_data), got.get(3));
    }
}
