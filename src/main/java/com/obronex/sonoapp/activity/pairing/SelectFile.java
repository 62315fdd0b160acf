/*
 * Shows the projects from the app's stored project list that already have address records in
 * Realm, and records the one the user picks as the start of a fresh pairing selection.
 * loadProjects fills the adapter and the parallel projects list together, so a tapped row's
 * position indexes the matching Project. The header's right button starts a sync, and syncPending
 * marks it as this screen's own. syncReceiver therefore reacts only to that result, reloading on
 * success or offering a retry on failure. Back, or a pick, goes on to PairingActivity once a
 * project is stored; otherwise it just closes.
 */
package com.obronex.sonoapp.activity.pairing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.Header;

import app.meter.adapter.FileProgressAdapter;
import app.meter.log.AddressRecord;
import app.meter.log.Project;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;

public class SelectFile extends UnsyncedDataActivity {
    /**
     * Holds the shown projects in row order: index i is the project of adapter row i.
     */
    private ArrayList<Project> projects;
    private FileProgressAdapter adapter;
    private Realm realm;
    /**
     * Set just before each sync this screen starts and cleared when its result arrives, so
     * broadcasts from syncs started elsewhere are ignored.
     */
    private boolean syncPending = false;

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!syncPending) {
                // We got a sync event not started in this activity; ignore
                return;
            }

            syncPending = false;
            // A missing extra counts as failure.
            boolean result = intent.getBooleanExtra("syncServiceResult", false);

            App.getInstance().getLogger().debug("SelectFile", "Got message: " + result);
            // The loading dialog shown when the sync started is closed for both outcomes.
            dismissLoadingDialog();
            if (result) {
                loadProjects();
            } else {
                DialogInterface.OnClickListener nagListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the positive button retries, and it sets syncPending again so the
                        // next result is accepted; "no" just closes the dialog and leaves the list
                        // as it was.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showLoadingDialog();
                            syncPending = true;
                            SyncService.startAllTasks(SelectFile.this, App.getInstance().getSerialNumber());
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(SelectFile.this);
                builder.setMessage(getString(R.string.activity_pairing_select_file_could_not_sync))
                        .setPositiveButton(getString(R.string.yes), nagListener)
                        .setNegativeButton(R.string.no, nagListener)
                        .show();
            }
        }
    };

    private void loadProjects() {
        Project[] projectList = App.getInstance().getProjects();
        // Check if addresses for the project were already downloaded
        if (projectList != null && projectList.length > 0) {
            // Rebuilt from scratch on every load, so repeated reloads after syncs do not pile up
            // rows or projects.
            projects = new ArrayList<>();
            adapter.clear();
            for (Project project : projectList) {
                App.getInstance().getLogger().debug("SelectFile", project.getTitle());
                RealmQuery<AddressRecord> addressRecords;
                addressRecords = realm.where(AddressRecord.class);
                addressRecords.equalTo("projectUUID", project.getUuid());
                RealmResults<AddressRecord> addressRecordList;
                addressRecordList = addressRecords.findAll();
                // Projects without downloaded address records are left out of both the adapter and
                // projects, which keeps the two aligned. For example, if only the second of three
                // projects has records, one row is shown and position 0 maps to that project.
                if (addressRecordList.size() > 0) {
                    adapter.addRow(project.getTitle(), project.getProgress());
                    projects.add(project);
                } else {
                    App.getInstance().getLogger().debug("SelectFile",
                            project.getTitle() + ": addresses have not yet been downloaded for the project.");
                }
            }
            // The empty-state text also appears when projects exist but none has address records
            // yet.
            if (projects.size() > 0) {
                findViewById(R.id.noProjectsText).setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                showNoProjects();
            }
        } else {
            showNoProjects();
        }
    }

    private void showNoProjects() {
        adapter.clear();
        findViewById(R.id.noProjectsText).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        PairingChoicesStore state = App.getInstance().getServicePreferences();
        // Without a chosen project there is nothing to pair against
        if (state.getProjectTitle() == null || state.getProjectUuid() == null) {
            finish();
        } else {
            // With a project stored, back moves on to PairingActivity instead of simply leaving
            // this screen.
            startActivity(new Intent(this, PairingActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("SelectFile", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_select_file);

        // Registered before any sync can be started from this screen, and unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("syncServiceEvent"));

        realm = Realm.getDefaultInstance();

        // Set up project selection list
        final ListView projectItemList = (ListView) findViewById(R.id.pairing_file_list);
        adapter = new FileProgressAdapter(this);
        projectItemList.setAdapter(adapter);

        final PairingChoicesStore state = App.getInstance().getServicePreferences();

        // Handle selection of a project
        projectItemList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for projects because loadProjects adds rows and projects
                // together.
                Project project = projects.get(position);
                state.setProjectUuid(project.getUuid());
                state.setProjectTitle(project.getTitle());
                // A new project makes every lower-level choice stale, so address, floor,
                // apartment, placement and header values are reset. The project's floor and
                // apartment flags and its address header names, as JSON, are copied into the
                // store.
                state.setAddressUuid(null);
                state.setAddressTitle(null);
                state.setFloorTitle(null);
                state.setApartmentTitle(null);
                state.setLocationTitle(null);
                state.setFloorEnabled(project.isFloorEnabled());
                state.setApartmentEnabled(project.isApartmentEnabled());
                state.setAddressHeaders(new Gson().toJson(project.getAddressHeaders()));
                state.setAddressHeadersValues(null);
                // Reuses the back logic; with the project now set, it opens PairingActivity.
                onBackPressed();
            }
        });

        // Load data from the Realm database, if any
        loadProjects();

        Header header = (Header) findViewById(R.id.header);

        header.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start a sync; the list reloads when it succeeds
                showLoadingDialog();
                // Set after the dialog is shown and before the sync starts, so the receiver
                // accepts the result.
                syncPending = true;
                SyncService.startAllTasks(SelectFile.this, App.getInstance().getSerialNumber());
            }
        });

        header.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed before the Realm closes, so a late sync result cannot run
        // loadProjects against a closed Realm.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        realm.close();
    }
}
