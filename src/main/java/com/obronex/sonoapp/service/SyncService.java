/*
 * Synchronises the app with the backend by running a queue of SyncTask values in order while
 * holding one static lock. Upload tasks send locally stored records and remove each record from
 * App storage once the server returns 2xx. Download tasks fetch firmware, projects with their
 * addresses, limits, routes and NB-IoT settings into App storage and Realm. The static entry
 * points either replace the queue with one task or append all tasks, then start the inherited
 * sync, whose runSync fills an empty queue with every task. After the run the queue is cleared, a
 * retry is scheduled and lastSyncSucceeded goes to MeterController; an HTTP 403 passed to
 * onHttpError wipes local data.
 */
package com.obronex.sonoapp.service;

import android.content.Context;

import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.NotificationHelper;
import com.google.gson.Gson;

import app.meter.MeterController;
import app.director.bits.Device;
import firmware.file.FileFirmwareSource;
import app.meter.protocol.ProtocolVersion;
import app.meter.log.LogItemV1;
import app.meter.log.LogItemV2;
import app.meter.log.LogItemV3;
import app.meter.log.AddressRecord;
import app.meter.log.AccountingLog;
import app.meter.log.DailyLog;
import app.meter.log.DeviceInfo;
import app.meter.log.LogItem;
import app.meter.log.MeterReading;
import app.meter.log.ServerConfig;
import app.meter.log.Project;
import app.meter.log.InstallationLocation;
import app.meter.log.DeviceSerials;
import app.meter.log.ReadoutData;
import app.meter.log.Route;
import app.meter.log.ThresholdTable;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;
import retrofit2.Response;

/**
 * FirmwareSyncService declares the runSync, onSyncFinished, onHttpError and requestFirmwares hooks
 * overridden here and supplies authToken, lastSyncSucceeded and fetchFirmwares.
 */
public class SyncService extends FirmwareSyncService {
    private static final String TAG = "SyncService";
    /**
     * Every static entry point works on this one instance; pendingTasks and lock are static as
     * well, so the queue is shared by all instances.
     */
    private static SyncService instance = new SyncService();
    /**
     * Tasks run in list order, not in enum or switch order; all changes to the list happen while
     * the lock is held.
     */
    private static List<SyncTask> pendingTasks = new ArrayList<>();
    private static final Lock lock = new ReentrantLock();
    /**
     * Projects stored before the latest download, set in downloadProjects before the fresh list is
     * saved and read by syncProjects to find new and vanished projects.
     */
    private Project[] cachedProjects;

    public enum SyncTask {
        DownloadFirmware, DownloadProjects, DownloadLimits, DownloadBravaRixRoutes, DownloadNbIoTConfiguration, UploadPairings, UploadFieldTests, UploadDiagnosises, UploadAccountingLogs, UploadBravaRixRouteResults, UploadDailyLogs, UploadPulseSerials
    }

    public SyncService() {
        super("SyncService");
    }

    /**
     * Each log is handled alone; logs with no items or an unknown version stay stored, as
     * uploadAccountingLog returns early for them.
     */
    private void uploadAccountingLogs() throws IOException {
        ArrayList<AccountingLog> accountingLogs = App.getInstance().getAccountingLogs();
        if (accountingLogs != null && accountingLogs.size() > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + accountingLogs.size() + " new accountingLogs.");
            for (AccountingLog log : accountingLogs) {
                uploadAccountingLog(log);
            }
        }
    }

    /**
     * A log without serial number returns before any request and is never passed to
     * removeDailyLog, so it stays stored.
     */
    private void uploadDailyLog(DailyLog log) throws IOException {
        if (log.getSerialNumber() == null)
            return;
        BackendApi api = RetrofitClient.getApi();
        ArrayList<LogItem> items = log.getItems();
        // The endpoint takes an array, so the item list is copied into one sized exactly to the
        // list.
        LogItem[] arr = new LogItem[items.size()];
        items.toArray(arr);
        Call<Void> call = api.postDailyLogs(log.getSerialNumber(), log.getExecutionTimestamp(), authToken, arr);
        Response<Void> response = call.execute();
        // Only a 2xx status removes the log; on any other status it stays stored for a later run,
        // and onHttpError acts on 403.
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded dailyLog");
            App.getInstance().removeDailyLog(log);
            // Every upload and download step overwrites this flag, so after a run it holds the
            // outcome of the last step that set it.
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of dailyLogs, HTTP code: " + response.code());
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void uploadDailyLogs() throws IOException {
        ArrayList<DailyLog> dailyLogs = App.getInstance().getDailyLogs();
        if (dailyLogs != null && dailyLogs.size() > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + dailyLogs.size() + " new daily logs.");
            for (DailyLog log : dailyLogs) {
                uploadDailyLog(log);
            }
        }
    }


    private void uploadDiagnosis(ReadoutData diagnostic) throws IOException {
        BackendApi api = RetrofitClient.getApi();

        byte[] data = diagnostic.getData();
        // Diagnostic bytes go as application/octet-stream, unchanged by the Gson converter.
        RequestBody data_body = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        // The diagnostic type travels as a query parameter beside the raw body.
        Call<Void> call = api.postDiagnostic(authToken, diagnostic.getType(), data_body);
        Response<Void> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded diagnosis: " + diagnostic.getType());
            App.getInstance().removeDiagnosis(diagnostic);
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of diagnosis");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void uploadDiagnoses() throws IOException {
        List<ReadoutData> diagnosises = App.getInstance().getDiagnosis();
        if (diagnosises != null && diagnosises.size() > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + diagnosises.size() + " new diagnosises.");
            for (ReadoutData diagnosis : diagnosises) {
                uploadDiagnosis(diagnosis);
            }
        }
    }

    private void uploadFieldTest(String fieldTest) throws IOException {
        BackendApi api = RetrofitClient.getApi();
        // The field test string is sent as text/plain rather than as JSON.
        RequestBody data_body = RequestBody.create(MediaType.parse("text/plain"), fieldTest);
        Call<Void> call = api.postFieldTest(authToken, data_body);
        Response<Void> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded fieldtest");
            App.getInstance().removeFieldTest(fieldTest);
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of fieldtest");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void uploadFieldTests() throws IOException {
        List<String> fieldtests = App.getInstance().getFieldTests();
        if (fieldtests != null && fieldtests.size() > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + fieldtests.size() + " new fieldtests.");
            for (String fieldtest : fieldtests) {
                uploadFieldTest(fieldtest);
            }
        }
    }

    private void uploadPairing(MeterReading reading) throws IOException {
        BackendApi api = RetrofitClient.getApi();
        Call<Void> call = api.postInstallation(authToken, reading);
        Response<Void> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded pairing");
            App.getInstance().removePairing(reading);
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of pairing");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void uploadPairings() throws IOException {
        MeterReading[] pairings = App.getInstance().getPairings();
        if (pairings != null && pairings.length > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + pairings.length + " new pairings.");
            // The loop iterates a new list built from the array returned by getPairings, not the
            // array itself.
            List<MeterReading> pendingPairings = new ArrayList<>(Arrays.asList(pairings));
            for (MeterReading pairing : pendingPairings) {
                uploadPairing(pairing);
            }
        }
    }

    private void uploadPulseSerials() throws IOException {
        ArrayList<DeviceSerials> items = App.getInstance().getPulseSerials();
        if (items != null && items.size() > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + items.size() + " pulse serials.");
            for (DeviceSerials pulseSerial : items) {
                uploadPulseSerial(pulseSerial);
            }
        }
    }

    private void uploadPulseSerial(DeviceSerials pulseSerial) throws IOException {

        BackendApi api = RetrofitClient.getApi();
        // The serial number is sent both in the URL path and inside the DeviceSerials body.
        Call<Void> call = api.postPulse(pulseSerial.getSerialNumber(), authToken, pulseSerial);
        Response<Void> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded pulse serials");
            App.getInstance().removePulseSerial(pulseSerial);
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of pulse serials");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void uploadBravaRixRoute(Route route) throws IOException {
        BackendApi api = RetrofitClient.getApi();
        // The route's items become the array body, while its name, start and finish timestamps go
        // as query parameters.
        List<DeviceInfo> items = route.getItems();
        DeviceInfo[] arr = new DeviceInfo[items.size()];
        items.toArray(arr);
        Call<Void> call = api.postBravaRixRouteResults(route.getName(), route.getStartDate(), route.getFinishedDate(), authToken, arr);
        Response<Void> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded Walk By Route");
            // A route sent successfully is deleted through the data manager by its identifier, not
            // through an App remove method.
            App.getInstance().getDataManager().deleteRoute(route.getIdentifier());
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of Walk By Route, HTTP code: " + response.code());
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void uploadBravaRixRoutes() throws IOException {
        List<Route> routes = App.getInstance().getDataManager().getRoutes();
        if (routes != null && routes.size() > 0) {
            App.getInstance().getLogger().log(TAG, "Missing upload of " + routes.size() + " new Walk By Routes.");
            for (Route route : routes) {
                uploadBravaRixRoute(route);
            }
        }
    }

    /**
     * Appends tasks in enum declaration order and skips those already queued; with
     * [UploadPairings] pending the result is [UploadPairings, DownloadFirmware, DownloadProjects,
     * DownloadLimits, …], with UploadPairings left out of its later slot.
     */
    private void queueAllTasks() {
        lock.lock();
        for (SyncTask task : SyncTask.values()) {
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }
        lock.unlock();
    }

    /**
     * Called by syncProjects for a project that was stored before but is missing from the list the
     * server just returned.
     */
    private void removeInaccessibleProject(Project project) {
        App.getInstance().getLogger().log(TAG, "Project '" + project.getTitle() + "' is no longer accessible and was removed.");
        PairingChoicesStore choicesStore = App.getInstance().getServicePreferences();
        // The chosen pairing project is cleared only when it is this project; other selections are
        // kept.
        if (choicesStore.getProjectUuid() != null && choicesStore.getProjectUuid().equals(project.getUuid())) {
            choicesStore.setProjectUuid(null);
        }
        // Also drops the project's last-modified marker and, below, every AddressRecord whose
        // projectUUID matches, in one Realm transaction.
        App.getInstance().clearProjectLastModifiedLocalData(project.getUuid());
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<AddressRecord> query = realm.where(AddressRecord.class);
        query.equalTo("projectUUID", project.getUuid());
        RealmResults<AddressRecord> results = query.findAll();
        realm.beginTransaction();
        results.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * 200–299 saves the new configuration, 304 keeps the stored one and still counts as success,
     * and any other code goes to onHttpError.
     */
    private void downloadNbIoTConfiguration() throws IOException {
        BackendApi api = RetrofitClient.getApi();
        Call<ServerConfig> call = api.getNbIoTConfiguration(authToken);
        Response<ServerConfig> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Received NB-IoT Configuration");
            App.getInstance().saveNbiotConfiguration(response.body());
            lastSyncSucceeded = true;
        } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            App.getInstance().getLogger().log(TAG, "Received NB-IoT Configuration");
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Received non successful response on GET NB-IoT Configuration");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    private void downloadBravaRixRoutes() throws IOException {
        BackendApi api = RetrofitClient.getApi();
        Call<List<Route>> call = api.getBravaRixRoutes(authToken);
        Response<List<Route>> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Received updated list of BravaRix Routes");
            App.getInstance().saveBravaRixRoutes(response.body());
            lastSyncSucceeded = true;
        } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            App.getInstance().getLogger().log(TAG, "Received unmodified BravaRix Routes");
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Received non successful response on GET BravaRix Routes");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    /**
     * The lock is held through every network call of the run, so startTask or startAllTasks on
     * another thread waits until the run ends.
     */
    private void runSyncTasks() {
        lock.lock();
        String errorDescription = "";
        // When the app is not paired no task runs, yet the queue is still cleared, a retry
        // scheduled and the previous lastSyncSucceeded reported.
        if (App.isPaired(this)) {
            try {
                // Reset so that a queue whose tasks set nothing reports failure.
                lastSyncSucceeded = false;

                for (int i = 0; i < pendingTasks.size(); i++) {
                    App.getInstance().getLogger().log(TAG, "Sync: " + pendingTasks.get(i).name());

                    switch (pendingTasks.get(i)) {
                        case UploadPairings:
                            uploadPairings();
                            break;
                        case UploadFieldTests:
                            uploadFieldTests();
                            break;
                        case UploadDiagnosises:
                            uploadDiagnoses();
                            break;
                        case DownloadFirmware:
                            // Passes the newest stored firmware modification time to the inherited
                            // fetchFirmwares.
                            long newestTime = App.getInstance().getNewestFirmwareModifiedTime();
                            fetchFirmwares(newestTime);
                            break;
                        case UploadAccountingLogs:
                            uploadAccountingLogs();
                            break;
                        case DownloadLimits:
                            downloadLimits();
                            break;
                        case UploadBravaRixRouteResults:
                            uploadBravaRixRoutes();
                            break;
                        case UploadDailyLogs:
                            uploadDailyLogs();
                            break;
                        case DownloadProjects:
                            downloadProjects();
                            break;
                        case UploadPulseSerials:
                            uploadPulseSerials();
                            break;
                        case DownloadBravaRixRoutes:
                            downloadBravaRixRoutes();
                            break;
                        case DownloadNbIoTConfiguration:
                            downloadNbIoTConfiguration();
                            break;
                        default:
                            break;
                    }
                }

                // Reached only when no task threw; an IOException skips the broadcast.
                broadcastResult(true);
            } catch (IOException e) {
                e.printStackTrace();
                errorDescription = StringUtils.defaultString(e.getMessage());
                App.getInstance().getLogger().log(TAG, "Exception caught with server communication. Description: " + errorDescription);
            }
        }
        // The queue is cleared on every path, so tasks skipped by an exception are dropped until
        // something queues them again.
        pendingTasks.clear();
        lock.unlock();
        // Runs after unlocking and on every path, including when not paired or after an exception.
        scheduleRetry();
        MeterController.getController().setSyncResult(lastSyncSucceeded, errorDescription);
    }

    /**
     * Lets other code trigger the same local wipe that a 403 response causes.
     */
    public static void handleForbidden() {
        instance.onHttpError(HttpURLConnection.HTTP_FORBIDDEN);
    }

    /**
     * Replaces the whole queue with this one task, discarding anything queued and not yet run;
     * runSync then sees a non-empty queue and runs just it.
     */
    public static void startTask(Context context, String authToken, SyncTask task) {
        instance.setPendingTasks(new ArrayList<>(Arrays.asList(task)));
        instance.startSync(context, authToken);
    }

    /**
     * Adds every task not already queued and keeps the order of those that are.
     */
    public static void startAllTasks(Context context, String authToken) {
        instance.queueAllTasks();
        instance.startSync(context, authToken);
    }

    /**
     * Writes all addresses in one Realm transaction, committed once after the loop.
     */
    private void saveProjectAddresses(List<InstallationLocation> addresses, String uuid) {
        String address;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (InstallationLocation projectAddress : addresses) {
            // Looks up by the address uuid alone, across all projects.
            RealmQuery<AddressRecord> query = realm.where(AddressRecord.class);
            query.equalTo("uuid", projectAddress.getUuid());
            RealmResults<AddressRecord> results = query.findAll();
            // No match creates a record and one match updates it; more than one match leaves the
            // records unchanged.
            if (results.size() == 0) {
                try {
                    AddressRecord addr = realm.createObject(AddressRecord.class);
                    addr.setProjectUUID(uuid);
                    addr.setUuid(projectAddress.getUuid());
                    address = "";
                    // Joins the address values in the map's key iteration order with ", "; values
                    // "Main 1" and "Oslo" give "Main 1, Oslo", while the map itself is stored as
                    // JSON headers.
                    for (String key : projectAddress.getAddress().keySet()) {
                        if(address.length() > 0)
                            address = address + ", ";
                        address = address + projectAddress.getAddress().get(key);
                    }
                    addr.setAddressHeaders(new Gson().toJson(projectAddress.getAddress()));
                    addr.setAddress(address);
                    addr.setFloor(projectAddress.getFloor());
                    addr.setApartment(projectAddress.getApartment());
                    addr.setPlacement(projectAddress.getPlacement());
                } catch (RealmPrimaryKeyConstraintException e) {
                    e.printStackTrace();
                }
            } else if (results.size() == 1) {
                AddressRecord addr = results.first();
                address = "";
                for (String key : projectAddress.getAddress().keySet()) {
                    if(address.length() > 0)
                        address = address + ", ";
                    address = address + projectAddress.getAddress().get(key);
                }
                addr.setAddress(address);
                addr.setAddressHeaders(new Gson().toJson(projectAddress.getAddress()));
                addr.setFloor(projectAddress.getFloor());
                addr.setApartment(projectAddress.getApartment());
                addr.setPlacement(projectAddress.getPlacement());
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Both the clear and the add happen while the lock is held, so no run sees a half-filled
     * queue.
     */
    private void setPendingTasks(List<SyncTask> tasks) {
        lock.lock();
        pendingTasks.clear();
        pendingTasks.addAll(tasks);
        lock.unlock();
    }

    private void downloadLimits() throws IOException {
        BackendApi api = RetrofitClient.getApi();
        ThresholdTable currentTable = App.getInstance().getLimits();
        Call<ThresholdTable> call;
        // With no stored table the full list is requested; otherwise the stored modifiedTime is
        // sent as a string.
        if (currentTable == null) {
            call = api.getLimits(authToken);
        } else {
            call = api.getLimitsModified(authToken, String.valueOf(currentTable.getModifiedTime()));
        }
        Response<ThresholdTable> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Received updated list of limits");
            App.getInstance().saveLimits(response.body());
            lastSyncSucceeded = true;
        } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            App.getInstance().getLogger().log(TAG, "Received unmodified limits");
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Received non successful response on GET limits");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    /**
     * -1 makes updateProjectSince call the endpoint without last_modified and fetch every address.
     */
    private void updateProject(Project project) throws IOException {
        updateProjectSince(project, -1);
    }

    private void updateProjectSince(Project project, long timestamp) throws IOException {
        BackendApi api = RetrofitClient.getApi();

        App.getInstance().getLogger().log(TAG, "Updating project: " + project.getTitle());
        Call<List<InstallationLocation>> call;
        if (timestamp == -1) {
            call = api.getProject(project.getUuid(), authToken);
        } else {
            call = api.getProjectSince(project.getUuid(), authToken, timestamp);
        }
        Response<List<InstallationLocation>> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Received updated list of project addresses");
            List<InstallationLocation> projectAddresses = response.body();
            String message = "onResponse new project addresses: " + projectAddresses.size();
            saveProjectAddresses(projectAddresses, project.getUuid());
            // Stores the server's lastModified as the local marker, so syncProjects skips this
            // project until the server value grows.
            App.getInstance().setProjectLastModifiedLocalData(project.getUuid(), project.getLastModified());

        } else {
            // A failure here only logs; it neither calls onHttpError nor changes
            // lastSyncSucceeded, and the local marker stays as it was.
            App.getInstance().getLogger().log(TAG, "Received non successful response on GET project");
        }
    }

    /**
     * Runs after downloadProjects saved the fresh list, so getProjects returns the server's
     * projects while cachedProjects holds the earlier ones.
     */
    private void syncProjects() throws IOException {
        Project[] projects = App.getInstance().getProjects();
        if(projects != null) {
            for (Project project : projects) {
                Project cachedProject = null;
                if (cachedProjects != null) {
                    // Matches by uuid; the last match in the snapshot wins.
                    for (Project cached : cachedProjects) {
                        if (project.getUuid().equals(cached.getUuid())) {
                            cachedProject = cached;
                        }
                    }
                }
                // A project absent from the snapshot gets a full fetch; a known one with local
                // marker 1000 and server lastModified 1500 is fetched since 1000, while equal
                // values skip it.
                if (cachedProject == null) {
                    updateProject(project);
                } else {
                    long timestamp = App.getInstance().getProjectLastModifiedLocalData(project.getUuid());
                    if(timestamp < project.getLastModified()) {
                        updateProjectSince(project, timestamp);
                    }
                }
            }
        } else {
            // With no stored projects nothing is fetched and no project is removed.
            return;
        }
        // Each earlier project whose uuid is missing from the fresh list has its selection, marker
        // and addresses removed.
        if (cachedProjects != null) {
            for(Project cachedProject : cachedProjects) {
                boolean found = false;
                for(Project currentProject : projects) {
                    if(cachedProject.getUuid().equals(currentProject.getUuid())) {
                        found = true;
                    }
                }
                if(!found) {
                    removeInaccessibleProject(cachedProject);
                }
            }
        }
    }

    /**
     * The snapshot must be taken before saveProjects replaces the stored list, or syncProjects
     * could not tell new or removed projects.
     */
    private void downloadProjects() throws IOException {
        cachedProjects = App.getInstance().getProjects();
        BackendApi api = RetrofitClient.getApi();
        Call<List<Project>> call = api.getProjects(authToken);
        Response<List<Project>> response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Received updated list of projects");
            List<Project> projects = response.body();
            for (Project proj : projects) {
                String message = "onResponse project: " + proj.getTitle();
            }
            // Saved before syncProjects, which reads the stored list through App.getProjects.
            App.getInstance().saveProjects((projects.toArray(new Project[projects.size()])));
            syncProjects();
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Received non successful response on GET projects list");
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    /**
     * A log without items returns before any request and stays stored.
     */
    private void uploadAccountingLog(AccountingLog log) throws IOException {
        if (log.getItems().isEmpty())
            return;
        Response<Void> response = null;
        Call<Void> call = null;
        // The log's version code picks the item conversion and endpoint for V1, V2 or V3.
        ProtocolVersion version = ProtocolVersion.fromCode(log.getLogVersionID());
        BackendApi api = RetrofitClient.getApi();
        switch (version) {
            case Version1:
                ArrayList<LogItemV1> v1items = log.getItemsAsLogItemV1();
                LogItemV1[] v1arr = new LogItemV1[v1items.size()];
                v1items.toArray(v1arr);
                call = api.postAccounting(log.getSerialNumber(), authToken, v1arr);
                break;
            case Version2:
                ArrayList<LogItemV2> v2items = log.getItemsAsLogItemV2();
                LogItemV2[] v2arr = new LogItemV2[v2items.size()];
                v2items.toArray(v2arr);
                call = api.postAccountingV2(log.getSerialNumber(), authToken, v2arr);
                break;
            case Version3:
                ArrayList<LogItemV3> v3items = log.getItemsAsLogItemV3();
                LogItemV3[] v3arr = new LogItemV3[v3items.size()];
                v3items.toArray(v3arr);
                call = api.postAccountingV3(log.getSerialNumber(), authToken, v3arr);
                break;
        }
        // Any other version leaves call null, so nothing is sent and the log stays stored.
        if (call == null) {
            return;
        }
        response = call.execute();
        if (response.isSuccessful()) {
            App.getInstance().getLogger().log(TAG, "Uploaded accountingLogs: " + log.getItems().size());
            App.getInstance().removeAccountingLog(log);
            lastSyncSucceeded = true;
        } else {
            App.getInstance().getLogger().log(TAG, "Failed upload of accountingLog, HTTP code: " + response.code());
            onHttpError(response.code());
            lastSyncSucceeded = false;
        }
    }

    @Override
    protected void runSync() {
        // Without explicitly requested tasks, every task is synced
        if (pendingTasks.isEmpty()) {
            // Called without holding the lock; queueAllTasks takes the lock itself.
            queueAllTasks();
        }
        runSyncTasks();
    }

    @Override
    protected void onSyncFinished() {
    }

    @Override
    protected void onHttpError(int responseCode) {
        // Only 403 acts here; other codes leave local data as it is.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            App.getInstance().getLogger().log(TAG, "Technician was forbidden access to backend");
            // Deletes the firmware directory and the projects, pairing and field-test files, then
            // clears preferences and all AddressRecord rows of every project.
            deleteRecursively(FileFirmwareSource.getFirmwareDirectory());
            deleteRecursively(App.getInstance().getProjectsFile());
            deleteRecursively(App.getInstance().getPairingFile());
            deleteRecursively(App.getInstance().getFieldTestFile());
            App.getInstance().getLogger().log(TAG, "Deleted files");
            App.getInstance().clearPreferences();
            App.getInstance().getLogger().log(TAG, "Cleared preferences");
            Realm realm = Realm.getDefaultInstance();
            RealmResults<AddressRecord> results = realm.where(AddressRecord.class).findAll();
            realm.beginTransaction();
            results.deleteAllFromRealm();
            realm.commitTransaction();
            realm.close();
            App.getInstance().getLogger().log(TAG, "Deleted Realm data");

            // Logging is turned off last, so every earlier wipe step is still written to the log.
            App.getInstance().setLogging(false);
            App.getInstance().getLogger().log(TAG, "Deleted everything");
        }
    }

    @Override
    protected Call<List<Device>> requestFirmwares(String authToken, long modifiedSince) {
        BackendApi api = RetrofitClient.getApi();
        return api.getFirmwares(authToken, modifiedSince);
    }

    @Override
    public void startSync(Context context, String authToken) {
        // Notifications are cancelled after the inherited startSync returns.
        super.startSync(context, authToken);
        NotificationHelper.cancelNotifications(context);
    }
}
