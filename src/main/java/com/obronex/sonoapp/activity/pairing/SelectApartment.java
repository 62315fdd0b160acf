/*
 * Lets the user pick an apartment under the address already chosen, narrowed to the chosen floor
 * when the project has floors enabled. ApartmentLoadTask runs the record query on a background
 * thread, keeps each apartment name once in sorted order, and gives the names to the adapter in
 * onPostExecute. A tap stores the apartment title and reruns the same filters plus the apartment
 * on the UI-thread Realm. It sets the address UUID and placement only when exactly one record
 * matches, then finishes with RESULT_OK. The project, the address and, if enabled, the floor must
 * already be in the store.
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

public class SelectApartment extends Activity {
    private Realm realm;
    private PairingChoicesStore state;

    private ProgressBar progressBar;

    private AddressAdapter adapter;

    private ApartmentLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("SelectApartment", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_select_apartment);

        // This UI-thread instance serves the tap query. The background task opens and closes its
        // own, because Realm instances cannot cross threads.
        realm = Realm.getDefaultInstance();

        // Set up apartment selection list
        final ListView apartmentItemList = (ListView) findViewById(R.id.pairing_apartment_list);
        adapter = new AddressAdapter(this);
        apartmentItemList.setAdapter(adapter);

        state = App.getInstance().getServicePreferences();

        // Handle selection of an apartment
        apartmentItemList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The intent is empty; the choice itself goes into the store.
                setResult(Activity.RESULT_OK, new Intent());

                // Stored first, because the query below reads it back through getApartmentTitle().
                state.setApartmentTitle(adapter.getItem(position));

                // When the apartment matches a single record, take its UUID
                // and location as well

                RealmQuery<AddressRecord> addressRecords;
                addressRecords = realm.where(AddressRecord.class);

                addressRecords.equalTo("projectUUID", state.getProjectUuid());
                addressRecords.equalTo("address", state.getAddressTitle());
                // The floor filter follows the same flag as the load task, so the tap counts
                // within the same set of records that the list was built from.
                if (state.isFloorEnabled()) {
                    addressRecords.equalTo("floor", state.getFloorTitle());
                }
                addressRecords.equalTo("apartment", state.getApartmentTitle());

                // Only a single match yields a UUID and location. On any other count both the UUID
                // and the location title are cleared.
                if (addressRecords.count() == 1) {
                    AddressRecord thisAddressRecord = addressRecords.findFirst();
                    state.setAddressUuid(thisAddressRecord.getUuid());
                    state.setLocationTitle(thisAddressRecord.getPlacement());
                } else {
                    state.setAddressUuid(null);
                    state.setLocationTitle(null);
                }
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new ApartmentLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling lets the loop stop early and makes AsyncTask skip onPostExecute, so the list
        // is never filled after the activity is gone.
        loadTask.cancel(true);
        realm.close();
    }

    class ApartmentLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null when no record matched; onPostExecute then leaves the list as it was.
         */
        Set<String> apartments;

        @Override
        protected Void doInBackground(Void... voids) {
            Realm r = Realm.getDefaultInstance();

            RealmQuery<AddressRecord> addressRecords;
            addressRecords = r.where(AddressRecord.class);

            addressRecords.equalTo("projectUUID", state.getProjectUuid());
            addressRecords.equalTo("address", state.getAddressTitle());

            if (state.isFloorEnabled()) {
                addressRecords.equalTo("floor", state.getFloorTitle());
            }

            RealmResults<AddressRecord> addressRecordList;
            addressRecordList = addressRecords.findAll();

            // Sorting by apartment before filling the LinkedHashSet gives a sorted list without
            // repeats: for example, apartments 3, 1, 3 become 1, 3.
            addressRecordList = addressRecordList.sort("apartment");

            if (addressRecordList.size() > 0) {
                apartments = new LinkedHashSet<>();
                for (AddressRecord addressRecord : addressRecordList) {
                    apartments.add(addressRecord.getApartment());
                    // Polled after each record; on cancel the partial set is dropped, because
                    // onPostExecute does not run.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            r.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hidden whether or not any apartments were found.
            progressBar.setVisibility(View.GONE);

            if(apartments != null) {
                adapter.clear();
                adapter.setAddresses(new ArrayList<>(Arrays.asList(apartments.toArray(new String[apartments.size()]))));
                adapter.notifyDataSetChanged();
            }
        }
    }
}
