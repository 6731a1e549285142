/*
 * Signs a user in by one of three paths and reports the outcome to a weakly held listener:
 * username and password with a captcha token, a Facebook token, or a member login that first needs
 * an HMAC handshake. A success on every path builds a UserAppendix from the response and installs
 * it as the global user. When the user has a positive favorite site id, that id goes to the SQL
 * cinema handler and CinemasIconFragment's static refresh flag is set. On the member path, runHMAC
 * must install a signature in NetworkManager before the member login request is made. The session
 * and member tokens from that login are then saved to preferences and NetworkManager.
 */
package com.jalnolor.app.mvc.model.pages.my_jalnolor;

import android.content.Context;
import android.content.res.Resources;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.cinemas_icon.CinemasIconFragment;
import com.jalnolor.app.mvc.controllers.my_jalnolor.MyJalnolorControllerListener;
import com.jalnolor.app.mvc.model.global.MVCModelBaseDelegate;
import com.jalnolor.app.mvc.model.global.prefs.NetworkAppendix;
import com.jalnolor.app.mvc.model.global.prefs.UserAppendix;
import com.jalnolor.app.mvc.model.sql.SQLCaller;
import com.jalnolor.app.mvc.network.cw_mycineworld.MyJalnolorApiController;
import com.jalnolor.app.mvc.network.manager.CrownClubConfig;
import com.jalnolor.app.mvc.network.manager.NetworkManager;
import com.jalnolor.app.mvc.network.regal_member.MemberApiController;
import com.jalnolor.app.mvc.network.regal_response.HMACResponse;
import com.jalnolor.app.mvc.network.regal_response.LoginResponse;
import com.jalnolor.app.mvc.services.PreferencesManager;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MyJalnolorModel extends MVCModelBaseDelegate implements MyJalnolorControllerListener {

    private final MyJalnolorApiController cwApiController;
    private final MemberApiController regalApiController;

    /**
     * Weak, so this model never keeps the controller alive. Once the controller is gone, its
     * results are dropped.
     */
    private final WeakReference<MyJalnolorModelListener> controllerListenerReference;
    private final String authenticateEndpoint;
    private final String facebookTokenEndpoint;

    public MyJalnolorModel(Resources resources, MyJalnolorModelListener listener) {
        cwApiController = new MyJalnolorApiController();
        regalApiController = new MemberApiController();

        // The listener is read again inside each callback, because it may have been collected
        // while the request was in flight.
        controllerListenerReference = new WeakReference<>(listener);

        authenticateEndpoint = resources.getString(R.string.login_base_url);
        facebookTokenEndpoint = resources.getString(R.string.login_facebook_url);
    }

    // MARK Private

    private MyJalnolorModelListener getControllerDelegate() {
        return controllerListenerReference.get();
    }

    // MARK Public
    @Override
    public void requestAuthenticationValidation(String username, String password, String captchaToken) {
        cwApiController.login(username, password, captchaToken)
                .subscribe(
                        resp -> {
                            final MyJalnolorModelListener listener = getControllerDelegate();
                            // A result code of -1 means the credentials were rejected, so no user
                            // is built. A null code falls through and is treated as a success.
                            if (resp.resultCode != null && resp.resultCode == -1) {
                                if (listener != null) listener.loginHasFailed(NetworkAppendix.PostLoginResult.LOGIN_CREDENTIALS_FAILED.code, true);
                                return;
                            }
                            UserAppendix user = new UserAppendix(resp);
                            if (user.favoriteSiteId != null && user.favoriteSiteId > 0){
                                // Passes the favorite site id to the cinema handler before the
                                // user becomes global. The same call is used on the Facebook and
                                // member paths.
                                SQLCaller.getInstance().cinemaHandler.UpdateFavoriteForCinema(user.favoriteSiteId,1,1);
                            }

                            UserAppendix.setGlobalInstance(user);
                            // The flag check reads back the global instance rather than the local
                            // user.
                            UserAppendix globalUser = UserAppendix.getInstance();
                            if (globalUser.favoriteSiteId != null && globalUser.favoriteSiteId > 0){
                                CinemasIconFragment.shouldUpdateCinemaOnAppear = true;
                            }
                            // Both outcomes of the password path send true as the login-path flag.
                            if (listener != null) listener.loginWasSuccessful(user, true);



                                },
                        e -> {
                            final MyJalnolorModelListener listener = getControllerDelegate();
                            // Any stream error, whatever its cause, is reported as INTERNET_ERROR.
                            if (listener != null) listener.loginHasFailed(NetworkAppendix.PostLoginResult.INTERNET_ERROR.code, true);
                        });
    }

    @Override
    public void requestAuthenticationUsingFacebookToken(String facebookToken) {
        cwApiController.facebookLogin(facebookToken).subscribe(
                resp -> {
                    final MyJalnolorModelListener listener = getControllerDelegate();
                    // As in the password path, -1 means rejected credentials. Here the failure
                    // callback gets true, but the success and error callbacks below get false.
                    if (resp.resultCode == -1){
                        if (listener != null) listener.loginHasFailed(NetworkAppendix.PostLoginResult.LOGIN_CREDENTIALS_FAILED.code, true);
                        return;
                    }
                    UserAppendix user = new UserAppendix(resp);
                    UserAppendix.setGlobalInstance(user);
                    if (user.favoriteSiteId != null && user.favoriteSiteId > 0){
                        SQLCaller.getInstance().cinemaHandler.UpdateFavoriteForCinema(user.favoriteSiteId,1,1);
                        CinemasIconFragment.shouldUpdateCinemaOnAppear = true;

                    }
                    if (listener != null) listener.loginWasSuccessful(user, false);
                },e->{
                    final MyJalnolorModelListener listener = getControllerDelegate();
                    if (listener != null) listener.loginHasFailed(NetworkAppendix.PostLoginResult.INTERNET_ERROR.code, false);
                }
        );
    }

    @Override
    public void regalLogin(String email, String password, Context ctx) {
        // The calls are nested so the login request starts only after the HMAC response has
        // arrived and runHMAC has returned. An error from either request goes to handleLoginError.
        regalApiController.getHMAC()
                .subscribe(hmacResponse -> {
                    runHMAC(hmacResponse, ctx);

                    regalApiController.login(email, password)
                            .subscribe(this::handleLoginResponse,
                                    this::handleLoginError);
                }, this::handleLoginError);
    }

    /**
     * Saves both tokens in preferences and passes them to NetworkManager in a new CrownClubConfig
     * before the user is built. The rest follows the same favorite and global-user steps as the
     * password path.
     */
    private void handleLoginResponse(LoginResponse loginResponse){
        CrownClubConfig authInfo = new CrownClubConfig();
        authInfo.setSessionToken(loginResponse.sessionToken);
        authInfo.setMemberToken(loginResponse.memberToken);
        PreferencesManager.getInstance().setRegalSessionToken(loginResponse.sessionToken);
        PreferencesManager.getInstance().setRegalMemberToken(loginResponse.memberToken);
        NetworkManager.getInstance().setHMACConfig(authInfo);

        UserAppendix user = new UserAppendix(loginResponse);

        if (user.favoriteSiteId != null && user.favoriteSiteId > 0) {
            SQLCaller.getInstance().cinemaHandler.UpdateFavoriteForCinema(user.favoriteSiteId, 1, 1);
        }

        UserAppendix.setGlobalInstance(user);
        UserAppendix globalUser = UserAppendix.getInstance();
        if (globalUser.favoriteSiteId != null && globalUser.favoriteSiteId > 0){
            CinemasIconFragment.shouldUpdateCinemaOnAppear = true;
        }

        final MyJalnolorModelListener listener = getControllerDelegate();
        if (listener != null) listener.loginWasSuccessful(user, true);

    }

    /**
     * Every failure on the member path, from the HMAC fetch or the login, is reported as
     * INTERNET_ERROR with the flag set to true.
     */
    private void handleLoginError(Throwable throwable){
        final MyJalnolorModelListener listener = getControllerDelegate();
        if (listener != null) listener.loginHasFailed(NetworkAppendix.PostLoginResult.INTERNET_ERROR.code, true);
    }

    /**
     * Derives the request signature and installs it in NetworkManager as the X-Signature value.
     * The HMAC key is a SHA-512 hash of a rounded timestamp plus the server's key nonce. The
     * message is the app instance id plus the message nonce, and the HMAC is applied as many times
     * as the server's iteration count.
     */
    private void runHMAC(HMACResponse hmacResponse, Context ctx) {
        try {
            NetworkManager nm = NetworkManager.getInstance();
            CrownClubConfig hmacConfig = new CrownClubConfig();

            // Whole seconds since the epoch, with the low six bits cleared, so the value steps
            // once every 64 seconds. For example, 1000 becomes 960.
            int roundedTimestamp = (int) (new Date().getTime() / 1000) & ~63;
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            // The decimal timestamp and the key nonce are joined as text and encoded with the
            // platform default charset before hashing.
            byte[] digest = sha512.digest((Integer.toString(roundedTimestamp) + hmacResponse.getKeyNonce()).getBytes());
            StringBuilder hash = new StringBuilder();
            for (byte by : digest) {
                // Adding 0x100 makes every value three hex digits, and dropping the first digit
                // leaves exactly two. For example, byte -1 gives 0x1ff, then "1ff", then "ff", and
                // byte 5 gives "105", then "05".
                hash.append(Integer.toString((by & 0xff) + 0x100, 16).substring(1));
            }

            // The key is the 128-character lowercase hex text of the 64-byte digest, and the HMAC
            // is keyed with the bytes of that text, not the raw digest.
            String key = hash.toString();
            String iMessage = PreferencesManager.getInstance().getAppInstanceId() + hmacResponse.getMessageNonce();

            int iterations = hmacResponse.getIterations();

            String signAlgorithm;
            // Maps the server's algorithm name to a JCA Mac name. Any other value throws
            // IllegalStateException, which the catch below does not handle, so the member login
            // call in regalLogin is not reached.
            switch (hmacResponse.getAlgorithm()) {
                case "SHA256":
                    signAlgorithm = "HmacSHA256";
                    break;
                case "SHA384":
                    signAlgorithm = "HmacSHA384";
                    break;
                case "SHA512":
                    signAlgorithm = "HmacSHA512";
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + hmacResponse.getAlgorithm());
            }
            byte[] rawhmac = iMessage.getBytes();

            // Each round's output becomes the next round's message, so 3 iterations give
            // HMAC(HMAC(HMAC(message))). A count of zero or less leaves the plain message bytes to
            // be hex-encoded.
            while (iterations > 0) {
                rawhmac = hmac(signAlgorithm, key.getBytes(), rawhmac);
                iterations--;
            }

            String signature = bytesToHex(rawhmac);

            // The header value is the server-issued id, a colon, then the lowercase hex signature.
            hmacConfig.setX_Signature(hmacResponse.getId() + ":" + signature);
            nm.setHMACConfig(hmacConfig);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // On these exceptions no config is set here, and regalLogin still goes on to send the
            // login request.
            e.printStackTrace();
        }
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first. For example, 0xA7 gives
     * "a7", and an empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Creates and keys a new Mac on each call, so there is no shared Mac state between iterations.
     */
    private byte[] hmac(String algorithm, byte[] key, byte[] message) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }
}
