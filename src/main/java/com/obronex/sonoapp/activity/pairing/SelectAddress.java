/*
 * Lets the user pick an address of the current project and stores that pick, with whatever follows
 * from it, in the shared pairing choices store. onCreate builds the list and starts
 * AddressLoadTask. The task reads the project's address records on a background thread, turns them
 * into a sorted list without repeats and fills addressHeaders, and onPostExecute then hands the
 * list to the adapter. A tap stores the address title and its header values. It then fills or
 * clears floor, apartment, placement and UUID, depending on how many records carry that address,
 * and finishes with RESULT_OK.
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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SelectAddress extends Activity {
    private Realm realm;
    private PairingChoicesStore state;

    private ProgressBar progressBar;

    /**
     * Maps each address title to the header values of its record; the load task fills it and the
     * tap handler reads it. When several records share an address, the last one in sorted order
     * wins because put overwrites.
     */
    private Map<String, String> addressHeaders = new HashMap<>();

    private AddressAdapter adapter;

    /**
     * Kept so onDestroy can cancel it.
     */
    private AddressLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("SelectAddress", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_select_address);

        // This UI-thread instance serves the tap handler's count query and is closed in onDestroy.
        // The load task opens its own, because a Realm instance is bound to the thread that opened
        // it.
        realm = Realm.getDefaultInstance();

        // Set up address selection list
        final ListView addressItemList = (ListView) findViewById(R.id.pairing_address_list);
        adapter = new AddressAdapter(this);
        addressItemList.setAdapter(adapter);

        state = App.getInstance().getServicePreferences();

        // Handle selection of an address
        addressItemList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The empty intent only signals success; the choices themselves go into the store
                // below.
                setResult(Activity.RESULT_OK, new Intent());

                // Must be stored before the query below, which reads it back through
                // getAddressTitle().
                state.setAddressTitle(adapter.getItem(position));

                // Store the header values of the chosen address
                state.setAddressHeadersValues(
                        addressHeaders.get(adapter.getItem(position)));

                // When the address matches a single record, take its floor,
                // apartment, placement and UUID as well
                RealmQuery<AddressRecord> addressRecords;
                addressRecords = realm.where(AddressRecord.class);

                // Filtering on the project keeps records of other projects that have the same
                // address string out of the count.
                addressRecords.equalTo("projectUUID", state.getProjectUuid());
                addressRecords.equalTo("address", state.getAddressTitle());

                // Exactly one record means floor, apartment and placement are fixed. Otherwise they
                // are cleared so a value left from an earlier pick cannot survive.
                if (addressRecords.count() == 1) {
                    AddressRecord thisAddressRecord = addressRecords.findFirst();
                    state.setFloorTitle(thisAddressRecord.getFloor());
                    state.setApartmentTitle(thisAddressRecord.getApartment());
                    state.setLocationTitle(thisAddressRecord.getPlacement());
                    state.setAddressUuid(thisAddressRecord.getUuid());
                } else {
                    state.setFloorTitle(null);
                    state.setApartmentTitle(null);
                    state.setLocationTitle(null);
                    state.setAddressUuid(null);
                }
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // Stays visible until onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new AddressLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) makes the background loop stop at its next isCancelled() check. AsyncTask
        // then skips onPostExecute, so the views of a destroyed activity are not touched.
        loadTask.cancel(true);
        realm.close();
    }

    class AddressLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when the project has no records, and onPostExecute then leaves the adapter
         * untouched.
         */
        Set<String> addresses;

        @Override
        protected Void doInBackground(Void... voids) {
            // A separate instance for the worker thread, closed before the method returns.
            Realm r = Realm.getDefaultInstance();

            RealmQuery<AddressRecord> addressRecords;
            addressRecords = r.where(AddressRecord.class);

            addressRecords.equalTo("projectUUID", state.getProjectUuid());

            RealmResults<AddressRecord> addressRecordList;
            addressRecordList = addressRecords.findAll();

            // Sorting before filling the LinkedHashSet lets the set keep sorted order while it
            // drops repeats: records with addresses B, A, A yield the list A, B.
            addressRecordList = addressRecordList.sort("address");

            if (addressRecordList.size() > 0) {
                addresses = new LinkedHashSet<>();
                for (AddressRecord addressRecord : addressRecordList) {
                    addresses.add(addressRecord.getAddress());
                    addressHeaders.put(
                            addressRecord.getAddress(),
                            addressRecord.getAddressHeaders()
                    );
                    // Checked after each record, so a cancelled task returns with only part of the
                    // set filled.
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
            progressBar.setVisibility(View.GONE);

            if(addresses != null) {
                adapter.clear();
                // Copies the set into a new list in insertion order, which is the sorted order
                // built above.
                adapter.setAddresses(new ArrayList<>(Arrays.asList(addresses.toArray(new String[addresses.size()]))));
                adapter.notifyDataSetChanged();
            }
        }
    }
}
