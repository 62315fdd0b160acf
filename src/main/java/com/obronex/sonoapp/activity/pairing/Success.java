/*
 * Finishes a pairing. onCreate reads the meter data passed in the intent, shows the serial number
 * and chosen address, appends a MeterReading built from the pairing choices store and that data to
 * the saved pairings, starts a sync, and then resets the choices. The order matters: the address
 * text and the reading are both taken from the store before clearSelections changes it.
 * clearSelections either wipes the whole address or steps back up the hierarchy, so the store is
 * left at the deepest level that still matches more than one record.
 */
package com.obronex.sonoapp.activity.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.util.App;

import app.meter.log.AddressRecord;
import app.meter.log.MeterReading;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Map;

public class Success extends Activity {
    /**
     * Fetched when the activity object is constructed, so it is ready before onCreate runs.
     */
    private final PairingChoicesStore state = App.getInstance().getServicePreferences();
    private Realm realm;

    private String serialNumber;
    /**
     * Meter values arrive as strings and are parsed into numbers only in saveReadingRecord.
     */
    private String oldEnergy;
    private String oldEnergyUnit;
    private String oldVolume;
    private String type;
    private String readingEnergy;
    private String readingEnergyUnit;
    private String readingVolume;
    private String readingTotalHours;
    private String readingPulse1;
    private String readingPulse2;

    private void clearSelections() {
        state.setAddressUuid(null);
        state.setLocationTitle(null);
        // When header values are stored, the whole address down to the apartment is cleared
        // instead of stepping back.
        if (state.getAddressHeadersValues() != null) {
            state.setAddressHeadersValues(null);
            state.setAddressTitle(null);
            state.setFloorTitle(null);
            state.setApartmentTitle(null);
        } else {
            // Step back up the address hierarchy while the current
            // selection still matches a single record
            RealmQuery<AddressRecord> addressRecords = realm.where(AddressRecord.class);

            addressRecords.equalTo("projectUUID", state.getProjectUuid());
            addressRecords.equalTo("address", state.getAddressTitle());

            if (state.isFloorEnabled()) {
                addressRecords.equalTo("floor", state.getFloorTitle());
            }

            if (state.isApartmentEnabled()) {
                addressRecords.equalTo("apartment", state.getApartmentTitle());
            }

            // If the selection does not match exactly one record, only UUID and placement are
            // cleared. Trace: if address A, floor 2, apartment 5 matches one record, the apartment
            // is cleared and the query becomes A on floor 2. If floor 2 holds only that record,
            // the floor is cleared and the query becomes all of A. If A also has one record, the
            // address is cleared and the loop ends. The first level that matches more than one
            // record stays selected.
            while (addressRecords.count() == 1) {
                addressRecords = realm.where(AddressRecord.class);

                addressRecords.equalTo("projectUUID", state.getProjectUuid());
                addressRecords.equalTo("address", state.getAddressTitle());

                // The new query is built for the level that remains after this step: with the
                // apartment dropped, it still filters on the floor.
                if (state.isApartmentEnabled() && state.getApartmentTitle() != null) {
                    addressRecords.equalTo("floor", state.getFloorTitle());
                    state.setApartmentTitle(null);
                } else if (state.isFloorEnabled() && state.getFloorTitle() != null) {
                    state.setFloorTitle(null);
                } else {
                    // The address is the top level, so clearing it ends the walk.
                    state.setAddressTitle(null);
                    break;
                }
            }
        }
    }

    private void saveReadingRecord() {
        MeterReading reading = new MeterReading();

        reading.setProjectUUID(state.getProjectUuid());
        // A known record UUID identifies the address directly; otherwise the address is described
        // by the stored header values JSON plus floor and apartment.
        if (state.getAddressUuid() != null) {
            reading.setUUID(state.getAddressUuid());
        } else {
            Map<String, String> addressHeaders = new Gson().fromJson(
                    state.getAddressHeadersValues(),
                    new TypeToken<Map<String, String>>() {}.getType()
            );

            reading.setAddress(
                    addressHeaders,
                    state.getFloorTitle(),
                    state.getApartmentTitle()
            );
        }
        reading.setSerialNumber(serialNumber);
        reading.setPlacement(state.getLocationTitle());
        // Previous meter values are set only when the intent carried EXTRA_OLD_ENERGY, and then
        // energy, unit and volume are set together.
        if (oldEnergy != null) {
            reading.setOldEnergy(Float.valueOf(oldEnergy));
            reading.setOldEnergyUnit(oldEnergyUnit);
            reading.setOldVolume(Float.valueOf(oldVolume));
        }
        reading.setType(type);
        // In the same way, all current reading fields are set together, and only when a reading
        // energy was passed.
        if (readingEnergy != null) {
            reading.setReadingEnergy(Float.valueOf(readingEnergy));
            reading.setReadingEnergyUnit(readingEnergyUnit);
            reading.setReadingVolume(Float.valueOf(readingVolume));
            reading.setReadingTotalHours(Long.valueOf(readingTotalHours));
            reading.setReadingPulse1(Float.valueOf(readingPulse1));
            reading.setReadingPulse2(Float.valueOf(readingPulse2));
        }

        // Arrays have a fixed length, so the reading is appended by copying into an array one slot
        // longer: with 3 stored readings, the new array has 4 and the reading sits at index 3.
        MeterReading[] readings = App.getInstance().getPairings();
        if (readings == null) {
            readings = new MeterReading[]{reading};
        } else {
            MeterReading[] newReadings = new MeterReading[readings.length + 1];
            System.arraycopy(readings, 0, newReadings, 0, readings.length);
            newReadings[readings.length] = reading;
            readings = newReadings;
        }
        App.getInstance().savePairings(readings);

        // Started only after savePairings, so the saved list already includes the new reading.
        SyncService.startAllTasks(this, App.getInstance().getSerialNumber());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("Success", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_success);

        realm = Realm.getDefaultInstance();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            serialNumber = extras.getString("serialNumber");
            // Old values are read only when present; otherwise they stay null and
            // saveReadingRecord skips them.
            if (extras.containsKey("EXTRA_OLD_ENERGY")) {
                oldEnergy = extras.getString("EXTRA_OLD_ENERGY");
                oldEnergyUnit = extras.getString("EXTRA_OLD_ENERGY_UNIT");
                oldVolume = extras.getString("EXTRA_OLD_VOLUME");
            }
            type = extras.getString("type");
            readingEnergy = extras.getString("EXTRA_READING_ENERGY");
            readingEnergyUnit = extras.getString("EXTRA_READING_ENERGY_UNIT");
            readingVolume = extras.getString("EXTRA_READING_VOLUME");
            readingTotalHours = extras.getString("EXTRA_READING_TOTAL_HOURS");
            readingPulse1 = extras.getString("EXTRA_READING_PULSE_1");
            readingPulse2 = extras.getString("EXTRA_READING_PULSE_2");
        }

        TextView serialValue = (TextView)findViewById(R.id.activity_pairing_success_serial_number_value);
        serialValue.setText(serialNumber);

        TextView addressValue = (TextView)findViewById(R.id.activity_pairing_success_address_value);
        // Read before clearSelections runs below, which may set the title to null.
        addressValue.setText(state.getAddressTitle());

        // Must run before clearSelections, which would otherwise wipe the UUID, placement and
        // address fields that the reading is built from.
        saveReadingRecord();
        clearSelections();
    }

    public void successBadgeTapped(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a repeated call do nothing.
        if (realm != null) {
            realm.close();
            realm = null;
        }
        super.onDestroy();
    }
}
