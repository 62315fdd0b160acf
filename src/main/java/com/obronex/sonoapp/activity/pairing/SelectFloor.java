/*
 * Lets the user pick a floor under the address already stored for the current project.
 * FloorLoadTask queries that address's records on a background thread, keeps each floor once in
 * sorted order and gives the list to the adapter when it finishes. A tap stores the floor and
 * counts the records with the same project, address and floor on the UI-thread Realm. It then
 * either copies apartment, placement and UUID from the single match or clears them, and finishes
 * with RESULT_OK.
 */
package com.obronex.sonoapp.activity.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.util.App;

import app.meter.adapter.AddressAdapter;
import app.meter.log.AddressRecord;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectFloor extends Activity {
    private Realm realm;
    private PairingChoicesStore state;

    private ProgressBar progressBar;

    private AddressAdapter adapter;

    private FloorLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("SelectFloor", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_select_floor);

        // This UI-thread instance serves the tap query and is closed in onDestroy; the load task
        // uses its own.
        realm = Realm.getDefaultInstance();

        // Set up floor selection list
        final ListView floorItemList = (ListView) findViewById(R.id.pairing_floor_list);
        adapter = new AddressAdapter(this);
        floorItemList.setAdapter(adapter);

        state = App.getInstance().getServicePreferences();

        // Handle selection of a floor
        floorItemList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only a success signal; the floor itself goes into the store.
                setResult(Activity.RESULT_OK, new Intent());

                // Set before the query, which reads it back through getFloorTitle().
                state.setFloorTitle(adapter.getItem(position));

                // When the floor matches a single record, take its apartment,
                // location and UUID as well

                RealmQuery<AddressRecord> addressRecords;
                addressRecords = realm.where(AddressRecord.class);

                addressRecords.equalTo("projectUUID", state.getProjectUuid());
                addressRecords.equalTo("address", state.getAddressTitle());
                addressRecords.equalTo("floor", state.getFloorTitle());

                // For example, if floor 2 holds apartments 4 and 5, the count is 2, so apartment,
                // placement and UUID are cleared. A floor with a single record fills all three at
                // once.
                if (addressRecords.count() == 1) {
                    AddressRecord thisAddressRecord = addressRecords.findFirst();
                    state.setApartmentTitle(thisAddressRecord.getApartment());
                    state.setLocationTitle(thisAddressRecord.getPlacement());
                    state.setAddressUuid(thisAddressRecord.getUuid());
                } else {
                    state.setApartmentTitle(null);
                    state.setLocationTitle(null);
                    state.setAddressUuid(null);
                }
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new FloorLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the loop early and keeps onPostExecute from running after the activity
        // is gone.
        loadTask.cancel(true);
        realm.close();
    }

    class FloorLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null when the address has no records; onPostExecute then leaves the adapter as it was.
         */
        Set<String> floors;

        @Override
        protected Void doInBackground(Void... voids) {
            Realm r = Realm.getDefaultInstance();

            RealmQuery<AddressRecord> addressRecords;
            addressRecords = r.where(AddressRecord.class);

            addressRecords.equalTo("projectUUID", state.getProjectUuid());
            addressRecords.equalTo("address", state.getAddressTitle());

            RealmResults<AddressRecord> addressRecordList;
            addressRecordList = addressRecords.findAll();

            // Sorting first lets the LinkedHashSet keep ascending floor order while it drops
            // repeats: for example, floors 2, 1, 2 give 1, 2.
            addressRecordList = addressRecordList.sort("floor");

            if (addressRecordList.size() > 0) {
                floors = new LinkedHashSet<>();
                for (AddressRecord addressRecord : addressRecordList) {
                    floors.add(addressRecord.getFloor());
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            // Closed on the same background thread that opened it.
            r.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);

            if(floors != null) {
                adapter.clear();
                adapter.setAddresses(new ArrayList<>(Arrays.asList(floors.toArray(new String[floors.size()]))));
                adapter.notifyDataSetChanged();
            }
        }
    }
}
