/*
 * Collects a new address from the user and writes it into the shared PairingChoicesStore, which
 * PairingActivity reads once this screen returns RESULT_OK. onCreate builds one label and input
 * row for each entry in the store's JSON array of address headers. It hides the floor and
 * apartment inputs when the store disables them, and wires every header input to
 * updateConfirmButton. The confirm button saves only when every header row is non-empty; it then
 * stores the values, sets the result and finishes.
 */
package com.obronex.sonoapp.activity.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.util.ActionHelper;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class AddAddress extends Activity {

    @SuppressWarnings("FieldCanBeLocal")
    private EditText apartmentEdit;

    @SuppressWarnings("FieldCanBeLocal")
    private EditText floorEdit;

    @SuppressWarnings("FieldCanBeLocal")
    private EditText locationEdit;

    @SuppressWarnings("FieldCanBeLocal")
    private BigButton confirmButton;

    /**
     * Inflated header rows in the order of the headers array. Each holds an R.id.label TextView
     * and an R.id.value EditText, which both updateConfirmButton and the confirm handler look up
     * again.
     */
    private ArrayList<View> headerItems = new ArrayList<>();

    /**
     * Enables confirm only when every header row's value is non-empty. The floor, apartment and
     * location inputs are not checked, so they may stay blank. With zero headers the loop never
     * runs and the button is enabled.
     */
    private void updateConfirmButton() {
        boolean enabled = true;

        for (View headerItem : headerItems) {
            EditText edit = (EditText) headerItem.findViewById(R.id.value);
            if (edit.getText().toString().length() == 0) {
                enabled = false;
            }
        }

        if (enabled) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("AddAddress", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_add_address);

        final PairingChoicesStore store = App.getInstance().getServicePreferences();

        LinearLayout headers = (LinearLayout) findViewById(R.id.activity_pairing_add_address_address);
        floorEdit = (EditText) findViewById(R.id.activity_pairing_add_address_floor);
        apartmentEdit = (EditText) findViewById(R.id.activity_pairing_add_address_apartment);
        locationEdit = (EditText) findViewById(R.id.activity_pairing_add_address_location);

        if (!store.isFloorEnabled()) {
            floorEdit.setVisibility(View.GONE);
            findViewById(R.id.activity_pairing_add_address_floor_label).setVisibility(View.GONE);
        }

        if (!store.isApartmentEnabled()) {
            apartmentEdit.setVisibility(View.GONE);
            findViewById(R.id.activity_pairing_add_address_apartment_label).setVisibility(View.GONE);
        }

        // The store holds the headers as a JSON string array; for example ["Street","Number"]
        // gives two rows labelled Street and Number.
        String[] addressHeaders = (new Gson()).fromJson(store.getAddressHeaders(), String[].class);
        for (String addressHeader : addressHeaders) {
            View headerItem = LayoutInflater.from(this).inflate(R.layout.activity_pairing_add_address_header_item, null);
            TextView label = (TextView) headerItem.findViewById(R.id.label);
            label.setText(addressHeader);

            EditText value = (EditText) headerItem.findViewById(R.id.value);
            // Re-checks on every edit, so the button follows the row contents as the user types.
            value.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateConfirmButton();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            headerItems.add(headerItem);
            headers.addView(headerItem);
        }

        confirmButton = (BigButton) findViewById(R.id.bigButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!confirmButton.isSpinning() && confirmButton.isEnabled()) {
                    // Maps each header label to its value. A duplicated label keeps only its last
                    // value, while the joined address string below still lists both. The map keeps
                    // no header order.
                    HashMap<String, String> addressBook = new HashMap<>();


                    String addressString = "";

                    for (View headerItem : headerItems) {
                        TextView label = (TextView) headerItem.findViewById(R.id.label);
                        EditText value = (EditText) headerItem.findViewById(R.id.value);

                        addressBook.put(label.getText().toString(), value.getText().toString());

                        // Values are joined with ", " in header order; for example Main St and 1
                        // give "Main St, 1". An empty string so far means no separator is added
                        // yet.
                        if (addressString.length() > 0) {
                            addressString += ", ";
                        }

                        addressString += value.getText().toString();
                    }

                    // Hidden floor or apartment inputs are still read, so their titles are saved
                    // as empty strings rather than null.
                    String floorString = floorEdit.getText().toString();
                    String apartmentString = apartmentEdit.getText().toString();
                    String locationString = locationEdit.getText().toString();

                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);

                    // Store created address
                    store.setAddressHeadersValues((new Gson()).toJson(addressBook));
                    // The joined string becomes the address title that PairingActivity shows and
                    // builds its pairing text from.
                    store.setAddressTitle(addressString);
                    store.setFloorTitle(floorString);
                    store.setApartmentTitle(apartmentString);
                    store.setLocationTitle(locationString);

                    finish();
                }
            }
        });

        // Sets the initial state once confirmButton has been found, since the watchers fire only
        // on later edits.
        updateConfirmButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the soft keyboard before the screen leaves the foreground.
     */
    @Override protected void onPause() {
        ActionHelper.hideKeyboard(this, null);
        super.onPause();
    }
}
