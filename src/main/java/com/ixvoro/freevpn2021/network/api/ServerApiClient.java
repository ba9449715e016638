/*
 * Builds a Retrofit proxy for ServerApiService anew on each call. The base URL comes from a system
 * property, which MainActivityTest points at its mock server before each launch.
 */
package com.ixvoro.freevpn2021.network.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server API service. The base URL is the system property "server.api.url", by
 * default the server API on this machine. Callbacks run on the main thread.
 */
public class ServerApiClient {

    public static ServerApiService getService() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The property is read at each call, so it must be set before getService runs. Retrofit
        // requires a base URL that ends with a slash. Callbacks are posted through the main
        // looper's handler, so they may touch views.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("server.api.url", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ServerApiService.class);
    }
}
