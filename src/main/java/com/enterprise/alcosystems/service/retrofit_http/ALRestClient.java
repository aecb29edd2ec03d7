/*
 * Builds one Retrofit adapter and three service proxies from it, shared through a lazily made
 * singleton. The company token is read from ALSharedPreferences once, in the constructor, and the
 * interceptor adds that captured value to every request. After the stored token changes, reset()
 * must run before the next getInstance() for the new value to be sent.
 */
package com.enterprise.alcosystems.service.retrofit_http;

import com.enterprise.alcosystems.BuildConfig;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The backend's three calls. Every request carries the company token stored when the client was
 * made; reset() drops the client so the next getInstance() takes the token stored since.
 */
public class ALRestClient {

    public static final String COMPANY_TOKEN_HEADER = "CompanyToken";
    public static final String VERIFY_TOKEN_PATH = "/api/VerifyToken";
    public static final String VERIFY_PHONE_PASSWORD_PATH = "/api/VerifyPhonePassword";
    public static final String SEND_RESULT_PATH = "/api/SendResult";

    /**
     * Guarded by the class lock through the two synchronized methods.
     */
    private static ALRestClient sInstance = null;

    private final VerifyTokenService mVerifyTokenService;
    private final ProVerifyPhonePasswordService mProVerifyPhonePasswordService;
    private final SendResultByTokenService mSendResultByTokenService;

    public interface VerifyTokenService {
        /**
         * Retrofit methods that take a Callback and return void run asynchronously and report
         * through the callback.
         */
        @GET(VERIFY_TOKEN_PATH)
        void doGet(Callback<ALVerifyTokenResponse> callback);
    }

    public interface ProVerifyPhonePasswordService {
        /**
         * Sends a POST with the request as its JSON body.
         */
        @POST(VERIFY_PHONE_PASSWORD_PATH)
        void doGet(@Body ALSendPhonePasswordRequest request, Callback<ALProVerifyPhonePasswordResponse> callback);
    }

    public interface SendResultByTokenService {
        @POST(SEND_RESULT_PATH)
        void doPost(@Body ALSendResultRequest request, Callback<ALSendResultResponse> callback);
    }

    public static synchronized ALRestClient getInstance() {
        if (sInstance == null) {
            sInstance = new ALRestClient();
        }
        return sInstance;
    }

    public static synchronized void reset() {
        // Clients already handed out keep the token and endpoint they were built with.
        sInstance = null;
    }

    private ALRestClient() {
        // Captured once; a null token sends requests without the header rather than with an empty
        // one.
        final String companyToken = ALSharedPreferences.getsInstance().getLastCompanyTokenBase64();
        // The endpoint is fixed when the adapter is built, so setting the system property later
        // takes effect only for a client made after reset().
        RestAdapter restAdapter = new RestAdapter.Builder()
                // The system property points the app at another backend, such as a local one
                .setEndpoint(System.getProperty("alcosystems.backend.url", BuildConfig.BASE_URL))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (companyToken != null) {
                            request.addHeader(COMPANY_TOKEN_HEADER, companyToken);
                        }
                    }
                })
                .build();
        // Each proxy shares the adapter's endpoint and interceptor.
        mVerifyTokenService = restAdapter.create(VerifyTokenService.class);
        mProVerifyPhonePasswordService = restAdapter.create(ProVerifyPhonePasswordService.class);
        mSendResultByTokenService = restAdapter.create(SendResultByTokenService.class);
    }

    public VerifyTokenService getVerifyTokenService() {
        return mVerifyTokenService;
    }

    public ProVerifyPhonePasswordService getProVerifyPhonePasswordService() {
        return mProVerifyPhonePasswordService;
    }

    public SendResultByTokenService getSendResultByTokenService() {
        return mSendResultByTokenService;
    }
}
