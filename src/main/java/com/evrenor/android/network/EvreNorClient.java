/*
 * Builds the Retrofit services for the app API in init, which EvreNorApplication calls at startup,
 * and hands them out through getInstance. Each service method returns an Observable whose HTTP
 * call runs when it is subscribed, so callers such as CreateAccountActivity choose the threads by
 * composing their own schedulers.
 */
package com.evrenor.android.network;

import android.content.Context;

import com.evrenor.android.R;
import com.evrenor.android.models.DeviceInfo;
import com.evrenor.android.models.LoginResponse;
import com.evrenor.android.models.RecoverPassword;
import com.evrenor.android.models.Scan;
import com.evrenor.android.models.User;
import com.evrenor.android.utils.Preferences;
import com.google.gson.GsonBuilder;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import rx.Observable;

/**
 * Client of the app API (accounts, devices, scans); its base URL is the api_base_url setting.
 * Every request carries the stored auth token when the user is logged in.
 */
public class EvreNorClient {

    /**
     * Used for Date fields in both directions: millisecond precision and a numeric zone offset
     * such as +0100 from the Z pattern.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Set by init; a second init call replaces it with a freshly built client.
     */
    private static EvreNorClient instance;
    private final UserService userService;
    private final ScanService scanService;

    public interface UserService {
        @POST("users/login")
        Observable<LoginResponse> login(@Body User user);

        @POST("users")
        Observable<LoginResponse> create(@Body User user);

        @PUT("users/device")
        Observable<ResponseBody> updateDeviceInfo(@Body DeviceInfo deviceInfo);

        @POST("users/password")
        Observable<ResponseBody> recoverPassword(@Body RecoverPassword recoverPassword);
    }

    public interface ScanService {
        @POST("scans")
        Observable<ResponseBody> create(@Body Scan scan);

        @GET("scans")
        Observable<List<Scan>> list();
    }

    private EvreNorClient(Context context) {
        // Only the application context is kept, so the singleton does not hold on to a
        // shorter-lived context such as an activity.
        Context appContext = context.getApplicationContext();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    String token = Preferences.from(appContext).getAuthToken();
                    // With no stored token, for example before the first login, the request goes
                    // out without an Authorization header.
                    if (token != null) {
                        request.header("Authorization", "Bearer " + token);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(appContext.getString(R.string.api_base_url))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        userService = retrofit.create(UserService.class);
        scanService = retrofit.create(ScanService.class);
    }

    public static void init(Context context) {
        instance = new EvreNorClient(context);
    }

    public static EvreNorClient getInstance() {
        // Throws an IllegalStateException when called before init.
        if (instance == null) {
            throw new IllegalStateException("You must call init before try to getInstance()");
        }
        return instance;
    }

    public UserService getUserService() {
        return userService;
    }

    public ScanService getScanService() {
        return scanService;
    }
}
