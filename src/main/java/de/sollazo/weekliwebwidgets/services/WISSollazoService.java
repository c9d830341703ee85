package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * WISSollazoService
 *
 * Creates the sollazo access token. To do so it needs an ApplicationContext.
 * The ApplicationContext interface tells the service how to access the
 * sollazo access token secret, if the user is logged in and the current user unique id.
 *
 */
public final class WISSollazoService {
    private static final String TAG = "WISSollazoService";
    private static final boolean DBG = false;

    /**
     * Interface that holds the callbacks the service needs to create the access token.
     */
    public interface ApplicationContext {

        /**
         * @return true if the user is logged in.
         */
        boolean isLoggedIn();

        /**
         * An error occurred when trying to create or verify an access token.
         *
         * @param code     - Represents the error code for the error message.
         *
         * @param errorText - Errors message.
         */
        void setAccessTokenFailedWithError(int code, String errorText);

        /**
         * The secret used to sign the access token with HMAC SHA256.
         *
         * @return String - HMAC SHA256 secret string.
         */
        String sollazoAccessTokenSecret();

        /**
         * The logged in user unique id, used as the subject of the access token.
         *
         * @return String - The logged in user unique id.
         */
        String uniqueUserId();
    }

    /**
     * Also set through setApplicationContext. While it is null, createAccessToken returns "".
     */
    public ApplicationContext applicationContext;
    private static WISSollazoService instance = null;
    private String accessToken;

    private WISSollazoService() {}

    /**
     * Get a singleton of all the sollazo access token methods.
     *
     * @return WISSollazoService
     */
    public static WISSollazoService getInstance() {
        // Created lazily on the first call. The constructor is private, so this is the only
        // instance.
        if (instance == null)
            instance = new WISSollazoService();
        return instance;
    }

    /**
     * createAccessToken
     *
     * @return String - sollazo access token.
     */
    public String createAccessToken(@NonNull Activity activity) {
        // Once created, the token is returned unchanged on every later call. Login state and the
        // one-day expiry are not checked again.
        if (accessToken != null) {
            log("createAccessToken | already created: "+accessToken);
            return accessToken;
        }

        // Since the constructor is private, this is the same object as this.
        WISSollazoService sollazoService = WISSollazoService.getInstance();
        if (sollazoService.applicationContext == null) {
            // "" rather than null means no token. Nothing is cached, so a later call tries again.
            return "";
        }

        boolean isLoggedIn = sollazoService.applicationContext.isLoggedIn();
        log("createAccessToken | isLoggedIn: "+isLoggedIn);
        if (!isLoggedIn) {
            return "";
        }

        String accessTokenSecret = sollazoService.applicationContext.sollazoAccessTokenSecret();
        log("createAccessToken | accessTokenSecret: " + accessTokenSecret);
        if (accessTokenSecret == null) {
            return "";
        }

        // Read out the api key from the sollazoServices.json
        String apiKey = null;
        // The api key is looked up for the brochure type's value, so it is read from the
        // "brochure" section.
        WISDefinitions.ProductType productType =
                WISDefinitions.ProductType.fromInt(WISDefinitions.ProductType.WISProductTypeBrochure.getValue());
        switch (productType) {
            case WISProductTypeBrochure:
                WISProductTypeDocument.Brochure brochure =
                        (WISProductTypeDocument.Brochure) new WISProductTypeDocument(activity, productType).getDocument();
                apiKey = brochure != null ? brochure.getApiKey() : null;
                break;
            case WISProductTypePublication:
                WISProductTypeDocument.Publication publication =
                        (WISProductTypeDocument.Publication) new WISProductTypeDocument(activity, productType).getDocument();
                apiKey = publication.getApiKey();
                break;
            default:
                break;

        }
        // No api key means no token, and "" is returned without caching.
        if (apiKey == null) {
            return "";
        }

        Date currentDate = new Date();
        long currentDateMils = currentDate.getTime();
        // Expiry is issue time plus 86,400,000 ms, so a token issued at T expires at T + 24 h.
        long millisToAdd = TimeUnit.DAYS.toMillis(1); // Add 1 days in millis
        long newDateMills = currentDateMils + millisToAdd;
        Date expiresAtDate = new Date(newDateMills);

        log("createAccessToken | apiKey: " + apiKey);
        log("createAccessToken | currentDate: " + currentDate);
        log("createAccessToken | expiresAtDate: " + expiresAtDate);
        // log() discards its argument, but the string is still built, so uniqueUserId() is called
        // here and again below.
        log("createAccessToken | subject: " + sollazoService.applicationContext.uniqueUserId());

        // getBytes() uses the platform default charset. jjwt's hmacShaKeyFor throws
        // WeakKeyException for fewer than 32 bytes (256 bits), which HS256 requires, and that
        // exception is not caught here.
        SecretKey key = Keys.hmacShaKeyFor(accessTokenSecret.getBytes());

        // Claims are iss = apiKey, iat = now, exp = now + 1 day and sub = uniqueUserId(), with
        // header typ "JWT", signed HS256.
        String token = Jwts.builder()
                .setIssuer(apiKey)
                .setIssuedAt(currentDate)
                .setExpiration(expiresAtDate)
                .setSubject(sollazoService.applicationContext.uniqueUserId())
                .setHeaderParam("typ", "JWT")
                .signWith(key, SignatureAlgorithm.HS256)
                .compact();

        // Cached on the singleton for all later calls.
        accessToken = token;


        log("createAccessToken | token: " + token);
        return token;
    }

    // Logging is disabled
    private void log(String message) {}

    /**
     * Sets applicationContext which is a component that contains the callbacks the sollazoService
     * needs to create the access token.
     *
     * @param applicationContext - the ApplicationContext implementation
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

}
