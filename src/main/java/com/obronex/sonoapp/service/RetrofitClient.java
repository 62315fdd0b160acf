/*
 * Keeps the one Retrofit implementation of BackendApi, built when the class loads. Construction
 * calls ensureSonoWorkspace on App and then builds an OkHttp client with a lenient Gson converter
 * against the workspace URL from App. reset rebuilds the implementation, so later getApi calls use
 * the URL App returns at that time.
 */
package com.obronex.sonoapp.service;

import com.obronex.sonoapp.util.App;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient extends ServiceBase {
    private static final RetrofitClient instance = new RetrofitClient();
    private BackendApi api;

    private RetrofitClient() {
        App.getInstance().ensureSonoWorkspace();
        buildApi();
    }

    public static BackendApi getApi() {
        return instance.api;
    }

    private void buildApi() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // Requests carry the identity token, so traffic is not written to the log
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logger);

        OkHttpClient okHttpClient = builder.build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lenient mode lets Gson read bodies that are not strict JSON, such as an unquoted plain
        // string for a Call<String>.
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();

        api = new Retrofit.Builder()
                .baseUrl(App.getInstance().getSonoWorkspaceUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(BackendApi.class);
    }

    /**
     * Code that kept a BackendApi from an earlier getApi keeps the old one; SyncService calls
     * getApi again for every request.
     */
    public static void reset() {
        instance.buildApi();
    }

}
