/*
 * Declares the Retrofit endpoints of the backend REST service. The app uses them to exchange a
 * one-time code, download firmware, limits, projects, walk-by routes and NB-IoT settings, and
 * upload pairings, field tests, diagnostics, accounting and daily logs, routes and pulse serials.
 * Every method except getIdentity sends the identity string as a query parameter. Each method only
 * returns a Call, which the caller must execute. RetrofitClient builds the implementation, and
 * SyncService executes the calls synchronously.
 */
package com.obronex.sonoapp.service;

import app.director.bits.Device;
import app.meter.log.LogItemV1;
import app.meter.log.LogItemV2;
import app.meter.log.LogItemV3;
import app.meter.log.DeviceInfo;
import app.meter.log.LogItem;
import app.meter.log.MeterReading;
import app.meter.log.ServerConfig;
import app.meter.log.Project;
import app.meter.log.InstallationLocation;
import app.meter.log.DeviceSerials;
import app.meter.log.Route;
import app.meter.log.ThresholdTable;

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BackendApi {

    /**
     * Sends the one-time code as a query parameter and receives a plain String body.
     */
    @GET("/rest/app/identity")
    Call<String> getIdentity(@Query("onetimecode") String onetimecode);

    /**
     * last_modified is sent as a long; SyncService passes the newest firmware modification time it
     * has stored.
     */
    @GET("/rest/app/firmwares")
    Call<List<Device>> getFirmwares(@Query("identity") String identity, @Query("last_modified") long lastUpdate);

    @GET("/rest/app/configuration/nbiot")
    Call<ServerConfig> getNbIoTConfiguration(@Query("identity") String identity);

    @GET("/rest/app/limits")
    Call<ThresholdTable> getLimits(@Query("identity") String identity);

    /**
     * Hits the same path as getLimits with modifiedTime added; SyncService uses this form once a
     * table is stored, and treats HTTP 304 as no change.
     */
    @GET("/rest/app/limits")
    Call<ThresholdTable> getLimitsModified(@Query("identity") String identity, @Query("modifiedTime") String modifiedTime);

    @GET("/rest/app/project")
    Call<List<Project>> getProjects(@Query("identity") String identity);

    /**
     * Returns the full address list of one project; getProjectSince hits the same path with
     * last_modified added.
     */
    @GET("/rest/app/project/{uuid}")
    Call<List<InstallationLocation>> getProject(@Path("uuid") String projectUUID, @Query("identity") String identity);

    @GET("/rest/app/project/{uuid}")
    Call<List<InstallationLocation>> getProjectSince(@Path("uuid") String projectUUID, @Query("identity") String identity, @Query("last_modified") long timestamp);

    @GET("/rest/app/walkbyroutes")
    Call<List<Route>> getBravaRixRoutes(@Query("identity") String identity);

    @POST("/rest/app/installation")
    Call<Void> postInstallation(@Query("identity") String identity, @Body MeterReading reading);

    /**
     * The body is a prebuilt RequestBody, so its bytes are sent as given instead of being
     * converted by Gson.
     */
    @POST("/rest/app/fieldTest")
    Call<Void> postFieldTest(@Query("identity") String identity, @Body RequestBody fieldtest);

    @POST("/rest/app/diagnostic")
    Call<Void> postDiagnostic(@Query("identity") String identity, @Query("type") String type, @Body RequestBody data);

    /**
     * The three accounting endpoints differ only in path and element type; SyncService picks one
     * from the log's protocol version.
     */
    @POST("/rest/app/accounting/{serialNumber}")
    Call<Void> postAccounting(@Path("serialNumber") String serialNumber, @Query("identity") String identity, @Body LogItemV1[] accounting);

    @POST("/rest/app/accounting_v2/{serialNumber}")
    Call<Void> postAccountingV2(@Path("serialNumber") String serialNumber, @Query("identity") String identity, @Body LogItemV2[] accounting);

    @POST("/rest/app/accounting_v3/{serialNumber}")
    Call<Void> postAccountingV3(@Path("serialNumber") String serialNumber, @Query("identity") String identity, @Body LogItemV3[] accounting);

    /**
     * executionTimestamp is a boxed Long, so a null value makes Retrofit omit that query
     * parameter.
     */
    @POST("/rest/app/daily/{serialNumber}")
    Call<Void> postDailyLogs(@Path("serialNumber") String serialNumber, @Query("executionTimestamp") Long executionTimestamp, @Query("identity") String identity, @Body LogItem[] daily);

    @POST("/rest/app/walkbyroute/results")
    Call<Void> postBravaRixRouteResults(@Query("name") String name, @Query("startDate") Long startTimestamp, @Query("finishedDate") Long finishedTimestamp, @Query("identity") String identity, @Body DeviceInfo[] routes);

    @POST("/rest/app/pulse/{serialNumber}")
    Call<Void> postPulse(@Path("serialNumber") String serialNumber, @Query("identity") String identity, @Body DeviceSerials pulseSerial);
}
