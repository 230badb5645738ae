/*
 * Builds one Retrofit client for the recognition API and hands it out through a process-wide
 * instance. init must run before getInstance, which otherwise throws; each call to init builds a
 * new client and replaces the previous one. Responses are parsed with Gson and come back as RxJava
 * 1 Observables, so a request is only sent once a caller subscribes.
 */
package com.evrenor.android.network;

import android.content.Context;

import com.evrenor.android.R;
import com.evrenor.android.models.ScanResult;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Client of the image recognition API; its base URL is the recognition_api_url setting.
 */
public class OnPrintClient {

    private static OnPrintClient instance;
    private final ScanService scanService;

    public interface ScanService {
        /**
         * scan sends a multipart request whose two parts the caller builds; getScan and click put
         * their ids in the URL path instead.
         */
        @Multipart
        @POST("scan")
        Observable<ScanResult> scan(@Part MultipartBody.Part query, @Part MultipartBody.Part file);

        @GET("enrichments/{id}")
        Observable<ScanResult> getScan(@Path("id") String id, @Query("language") String language);

        @POST("sessions/{sessionId}/clicks")
        Observable<ResponseBody> click(@Path("sessionId") String sessionId, @Query("actionId") String actionId);
    }

    private OnPrintClient(Context context) {
        scanService = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.recognition_api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ScanService.class);
    }

    public static void init(Context context) {
        // Only the application context reaches the constructor, which reads the base URL from it
        // and does not keep the context.
        instance = new OnPrintClient(context.getApplicationContext());
    }

    public static OnPrintClient getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must call init before try to getInstance()");
        }
        return instance;
    }

    public ScanService getScanService() {
        return scanService;
    }
}
