/*
 * Runs the meter pairing screen. The user picks a location (address, floor, apartment, placement)
 * held in the shared PairingChoicesStore, optionally enters old meter values, and presses pair.
 * Pairing sends a two-step command: step 0 reads the meter's serial number and current readings,
 * and step 1 writes the address text into the meter's customer location. onReply keeps the step 0
 * values and, on step 1, opens Success with them. Child screens for picking or adding an address
 * report back through onActivityResult, which Android calls before onResume, where refreshViews
 * reloads the labels and the usable state of each selector and the pair button.
 */
package com.obronex.sonoapp.activity.pairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.SonoBaseActivity;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.util.ActionHelper;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;
import com.obronex.sonoapp.util.UnitChooserDialog;
import com.obronex.sonoapp.util.UnitSelectionListener;
import com.obronex.sonoapp.util.VibrationHelper;
import com.obronex.sonoapp.view.BigButton;
import com.obronex.sonoapp.view.Header;

import app.director.bits.Device;
import app.director.bits.EnergyUnit;
import app.director.bits.MeterParameter;
import app.director.bits.PidPayload;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.PidDefinition;
import app.meter.protocol.Response2;
import meter.reading.MeterValueReader;
import app.reader.command.IndexedCommand;
import app.reader.errors.EnumResult;

public class PairingActivity extends SonoBaseActivity {

    /**
     * Shared store that AddAddress also writes. This activity reads titles from it and clears some
     * of them in refreshViews, updateLocationState and onDestroy.
     */
    private final PairingChoicesStore locationStore = App.getInstance().getServicePreferences();

    /**
     * Values captured from the step 0 reply and forwarded to Success at step 1. They keep any
     * earlier values when a reply lacks a required field.
     */
    private String serialNumber;
    private String energyReading;
    private EnergyUnit energyUnitReading;
    private String volumeReading;
    private String hourCounterReading;
    private String pulse1Reading;
    private String pulse2Reading;

    private BigButton pairButton;
    private EditText oldEnergyEdit;
    private EditText oldVolumeEdit;
    private TextView energyUnitView;
    /**
     * Unit for the old energy value. It is seeded from App and written back by setEnergyUnit, so
     * the next onCreate starts with the last chosen unit.
     */
    private EnergyUnit selectedEnergyUnit;
    /**
     * True only after AddAddress returned RESULT_OK. onActivityResult resets it for every other
     * result, clearOldValues resets it too, and the selector, pair button and onDestroy logic all
     * branch on it.
     */
    private boolean addressFromNew = false;
    /**
     * Whether the old values panel is open; updateReplaceArrow turns this into the panel's
     * visibility.
     */
    private boolean replaceExpanded = false;
    /**
     * Recreated on each tap of the unit label and dismissed by setEnergyUnit.
     */
    UnitChooserDialog unitDialog;

    /**
     * Request code 4242 is the one onActivityResult treats as a newly added address.
     */
    private void openAddAddress() {
        Intent intent = new Intent(this, AddAddress.class);
        startActivityForResult(intent, 4242);
    }

    /**
     * Titles are joined with single spaces. For example, "Main St 1", "2" and "B" give "Main St 1
     * 2 B". A null floor or apartment title is left out.
     */
    private String buildAddressText() {
        String text = locationStore.getAddressTitle();
        if (locationStore.getFloorTitle() != null) {
            text += " " + locationStore.getFloorTitle();
        }
        if (locationStore.getApartmentTitle() != null) {
            text += " " + locationStore.getApartmentTitle();
        }
        return text;
    }

    /**
     * Request code 1337 lets onActivityResult clear the old values after InstallOther confirms.
     */
    private void openInstallOther() {
        Intent intent = new Intent(this, InstallOther.class);

        // Only add Old Values for device if should be used
        if (findViewById(R.id.old_values).getVisibility() != View.GONE) {
            intent.putExtra("EXTRA_OLD_ENERGY", oldEnergyEdit.getText().toString());
            intent.putExtra("EXTRA_OLD_ENERGY_UNIT", selectedEnergyUnit.name());
            intent.putExtra("EXTRA_OLD_VOLUME", oldVolumeEdit.getText().toString());
        }

        startActivityForResult(intent, 1337);
    }

    /**
     * Called only from the dialog listener, so unitDialog is already set when this runs.
     */
    private void setEnergyUnit(EnergyUnit unit) {
        selectedEnergyUnit = unit;
        // Shows the unit's toString, while openInstallOther and Success receive its name().
        energyUnitView.setText(unit.toString());
        App.getInstance().setOldEnergyUnit(selectedEnergyUnit);
        unitDialog.dismiss();
    }

    /**
     * While the button spins, the pair and install-other handlers ignore clicks.
     */
    private void startPairing() {
        pairButton.startSpinner();

        // buildRequest2 builds a frame for sequence numbers 0 and 1 only, and returns null for any
        // other number.
        sendRequest(new IndexedCommand(2) {
            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[]{
                    CommandCode.GET_PID,
                    CommandCode.SET_PID
                };
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[]{
                    MeterParameter.CustomerLocation,
                };
            }

            @Override
            public byte[] buildRequest2(int sequenceNumber, Device device) {
                if (sequenceNumber == 0) {
                    // Step 0 batches nine parameters into one GET_PIDS frame; onReply checks seven
                    // of them for presence before storing.
                    byte[] allRequests = ByteUtils.encodeParamVarargs(
                            PidDefinition.fromKey(MeterParameter.SerialNumber, device),
                            PidDefinition.fromKey(MeterParameter.AccumulatedEnergy, device),
                            PidDefinition.fromKey(MeterParameter.EnergyDecimals, device),
                            PidDefinition.fromKey(MeterParameter.VolumeDecimals, device),
                            PidDefinition.fromKey(MeterParameter.EnergyUnit, device),
                            PidDefinition.fromKey(MeterParameter.AccumulatedVolume, device),
                            PidDefinition.fromKey(MeterParameter.HourCounterFactory, device),
                            PidDefinition.fromKey(MeterParameter.AccumulatedVolumePulse_I, device),
                            PidDefinition.fromKey(MeterParameter.AccumulatedVolumePulse_II, device));
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.GET_PIDS, allRequests);
                } else if (sequenceNumber == 1) {
                    // Step 1 writes the address, floor and apartment titles joined by
                    // buildAddressText as the CustomerLocation parameter. The placement title is
                    // not part of this text.
                    byte[] pidData = ByteUtils.encodeRecord(PidPayload.prepare(
                            MeterParameter.CustomerLocation, buildAddressText(),
                        device));
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.SET_PID, pidData);
                }

                return null;
            }
        }, "PairingActivity(setRequest)");
    }

    /**
     * Used after a successful pairing or an OK from InstallOther. Setting the texts fires the
     * watchers, and collapsing the panel hides the old values and recomputes the pair button
     * before the new-address flag is dropped.
     */
    private void clearOldValues() {
        oldEnergyEdit.setText(null);
        oldVolumeEdit.setText(null);
        replaceExpanded = false;
        updateReplaceArrow(false);
        addressFromNew = false;
    }

    /**
     * All three selection screens share request code 4343, which onActivityResult does not check.
     * Their return only resets addressFromNew, and the stored choices show up through refreshViews
     * on the following onResume.
     */
    private void openSelectAddress() {
        Intent intent = new Intent(this, SelectAddress.class);
        startActivityForResult(intent, 4343);
    }

    private void openSelectApartment() {
        Intent intent = new Intent(this, SelectApartment.class);
        startActivityForResult(intent, 4343);
    }

    private void openSelectFloor() {
        Intent intent = new Intent(this, SelectFloor.class);
        startActivityForResult(intent, 4343);
    }

    /**
     * Reloads every location label from the store, then recomputes which selectors and the pair
     * button are usable.
     */
    private void refreshViews() {
        boolean safetyFirstNoConstraintFound = false;

        // An address picked from the list carries a uuid; one added through AddAddress has none.
        final boolean addressSet = locationStore.getAddressUuid() != null;

        // A fully chosen address without a known uuid is only accepted when it was newly added
        if (locationStore.getAddressTitle() != null
                && (!locationStore.isFloorEnabled() || locationStore.getFloorTitle() != null)
                && (!locationStore.isApartmentEnabled() || locationStore.getApartmentTitle() != null)) {
            // Example: floors enabled, apartments disabled, address "Main St 1" and floor "2", but
            // no uuid and no new-address flag. The flag becomes true, the alert shows, and the
            // apartment and placement titles are cleared below.
            safetyFirstNoConstraintFound = !addressSet && !addressFromNew;
        }

        // Alert and new selection for the special addresses
        if (safetyFirstNoConstraintFound) {
            DialogHelper.showAlert(this, null, getString(R.string.error_message_pairing_duplicate_addresses),
                null);
        }

        ((TextView) findViewById(R.id.project_title)).setText(locationStore.getProjectTitle());
        ((TextView) findViewById(R.id.address)).setText(locationStore.getAddressTitle());
        ((TextView) findViewById(R.id.floor)).setText(locationStore.getFloorTitle());
        ((TextView) findViewById(R.id.apartment)).setText(locationStore.getApartmentTitle());
        ((TextView) findViewById(R.id.placement)).setText(locationStore.getLocationTitle());

        // The labels were just filled from the store, so the two views are emptied by hand along
        // with the store values.
        if (safetyFirstNoConstraintFound) {
            locationStore.setApartmentTitle(null);
            locationStore.setLocationTitle(null);

            ((TextView) findViewById(R.id.apartment)).setText(null);
            ((TextView) findViewById(R.id.placement)).setText(null);
        }

        // Runs after the clearing above, so with apartments enabled a rejected address also leaves
        // the placement input locked.
        updateFloorState();
        updateApartmentState();
        updateLocationState();
        updatePairButton();
    }

    private void setupReplaceButton() {
        // Starts collapsed without animation; later taps toggle the flag and animate.
        updateReplaceArrow(false);

        findViewById(R.id.replaceEnableButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceExpanded = !replaceExpanded;
                updateReplaceArrow(true);
            }
        });
    }

    /**
     * Hiding the panel also closes the soft keyboard.
     */
    private void setOldValuesVisible(boolean show) {
        View oldValues = findViewById(R.id.old_values);

        if (show) {
            oldValues.setVisibility(View.VISIBLE);
        } else {
            ActionHelper.hideKeyboard(this, null);
            oldValues.setVisibility(View.GONE);
        }

        // Update button to enable if have info
        updatePairButton();
    }

    private void updateReplaceArrow(boolean animate) {
        setOldValuesVisible(replaceExpanded);

        ImageView arrowImage = (ImageView) findViewById(R.id.expandableArrowForReplace);
        // The arrow sits at 270 degrees when open and 90 when closed, with or without animation.
        float angle = replaceExpanded ? 270f : 90f;
        if (animate) {
            arrowImage.animate().rotation(angle);
        } else {
            arrowImage.setRotation(angle);
        }
    }

    /**
     * Hidden when apartments are disabled. Otherwise it is usable only once an address is chosen
     * and, with floors enabled, a floor too. A newly added address keeps it dimmed at 0.3 alpha
     * and disabled.
     */
    private void updateApartmentState() {
        if (!locationStore.isApartmentEnabled()) {
            findViewById(R.id.location_apartment_container).setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.location_apartment_container).setVisibility(View.VISIBLE);
        }

        boolean enabled = locationStore.getAddressTitle() != null;
        if (locationStore.isFloorEnabled() && locationStore.getFloorTitle() == null) {
            enabled = false;
        }

        if (addressFromNew) {
            enabled = false;
        }

        findViewById(R.id.location_apartment_text_container).setAlpha(enabled ? 1.0f : 0.3f);
        findViewById(R.id.location_apartment_text_container).setEnabled(enabled);
    }

    /**
     * Needs a listed address (uuid) or a newly added one. While the old values panel is open, old
     * energy and old volume must both be non-empty. For example, a set uuid with the panel open
     * and volume empty gives a disabled button.
     */
    private void updatePairButton() {
        boolean enablePairButton = locationStore.getAddressUuid() != null;

        if (addressFromNew) {
            enablePairButton = true;
        }

        // Check if old values are filled if visible.
        if (findViewById(R.id.old_values).getVisibility() != View.GONE) {
            if (oldEnergyEdit.getText().toString().length() == 0 || oldVolumeEdit.getText().toString().length() == 0) {
                enablePairButton = false;
            }
        }

        pairButton.setEnabled(enablePairButton);
    }

    /**
     * Hidden when floors are disabled. Otherwise usable once an address title exists and the
     * address was not newly added.
     */
    private void updateFloorState() {
        if (!locationStore.isFloorEnabled()) {
            findViewById(R.id.location_floor_container).setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.location_floor_container).setVisibility(View.VISIBLE);
        }

        boolean enabled = locationStore.getAddressTitle() != null;

        if (addressFromNew) {
            enabled = false;
        }

        findViewById(R.id.location_floor_text_container).setAlpha(enabled ? 1.0f : 0.3f);
        findViewById(R.id.location_floor_text_container).setEnabled(enabled);
    }

    /**
     * Placement is always shown. It is editable only when the address title and any required floor
     * and apartment titles are set, and the address was not newly added.
     */
    private void updateLocationState() {
        findViewById(R.id.location_location_container).setVisibility(View.VISIBLE);

        boolean enabled = locationStore.getAddressTitle() != null;
        if (locationStore.isFloorEnabled() && locationStore.getFloorTitle() == null) {
            enabled = false;
        } else if (locationStore.isApartmentEnabled() && locationStore.getApartmentTitle() == null) {
            enabled = false;
        }

        if (addressFromNew) {
            enabled = false;
        }

        // An incomplete chosen address wipes the placement. A newly added address keeps the
        // placement AddAddress stored, but locked.
        if (!enabled && !addressFromNew) {
            ((EditText) findViewById(R.id.placement)).setText(null);
            locationStore.setLocationTitle(null);
        }

        // The focus flags lock the EditText itself; the container alpha and enabled state only dim
        // the row.
        findViewById(R.id.placement).setFocusable(enabled);
        findViewById(R.id.placement).setFocusableInTouchMode(enabled);
        findViewById(R.id.location_location_text_container).setAlpha(enabled ? 1.0f : 0.3f);
        findViewById(R.id.location_location_text_container).setEnabled(enabled);
    }

    @Override
    protected void onCommError(EnumResult result) {
        super.onCommError(result);

        // Puts the pair label back on the button after a failed exchange.
        pairButton.showText(getString(R.string.bigbutton_pair));
    }

    @Override
    public void onReply(Response2 response) {
        // The reply's sequence number matches the step number used in buildRequest2.
        MeterValueReader reader = MeterValueReader.forDevice(response);
        switch (response.getSequenceNumber()) {
            case 0:
                // All seven values must be present before any is stored; EnergyDecimals and
                // VolumeDecimals are not checked. The serial number is kept raw, while the others
                // keep their formatted form.
                if (reader.readValue(MeterParameter.SerialNumber) != null && reader.readValue(MeterParameter.AccumulatedEnergy) != null && reader.readValue(MeterParameter.EnergyUnit) != null && reader.readValue(MeterParameter.AccumulatedVolume) != null && reader.readValue(MeterParameter.HourCounterFactory) != null && reader.readValue(MeterParameter.AccumulatedVolumePulse_I) != null && reader.readValue(MeterParameter.AccumulatedVolumePulse_II) != null) {
                    serialNumber = reader.readValue(MeterParameter.SerialNumber).getRaw();

                    energyReading = reader.readValue(MeterParameter.AccumulatedEnergy).getFormatted();
                    energyUnitReading = EnergyUnit.byString(reader.readValue(MeterParameter.EnergyUnit).getFormatted());
                    volumeReading = reader.readValue(MeterParameter.AccumulatedVolume).getFormatted();
                    hourCounterReading = reader.readValue(MeterParameter.HourCounterFactory).getFormatted();
                    pulse1Reading = reader.readValue(MeterParameter.AccumulatedVolumePulse_I).getFormatted();
                    pulse2Reading = reader.readValue(MeterParameter.AccumulatedVolumePulse_II).getFormatted();
                }
                break;
            // The write step finished, so the readings gathered in step 0 go to Success.
            case 1:
                Intent intent = new Intent(this, Success.class);
                intent.putExtra("serialNumber", serialNumber);

                // Only add Old Values for device if should be used
                if (findViewById(R.id.old_values).getVisibility() != View.GONE) {
                    intent.putExtra("EXTRA_OLD_ENERGY", oldEnergyEdit.getText().toString());
                    intent.putExtra("EXTRA_OLD_ENERGY_UNIT", selectedEnergyUnit.name());
                    intent.putExtra("EXTRA_OLD_VOLUME", oldVolumeEdit.getText().toString());
                }

                // Add normal reading values
                intent.putExtra("EXTRA_READING_ENERGY", energyReading);
                // A null unit reading is passed as a null extra instead of calling name().
                intent.putExtra("EXTRA_READING_ENERGY_UNIT", energyUnitReading == null ? null : energyUnitReading.name());
                intent.putExtra("EXTRA_READING_VOLUME", volumeReading);
                intent.putExtra("EXTRA_READING_TOTAL_HOURS", hourCounterReading);
                intent.putExtra("EXTRA_READING_PULSE_1", pulse1Reading);
                intent.putExtra("EXTRA_READING_PULSE_2", pulse2Reading);

                startActivity(intent);

                // Resets the old values, closes the panel and drops the new-address flag; the
                // store's titles are untouched.
                clearOldValues();

                pairButton.showCheckmarkThenRestore();
                VibrationHelper.vibrate2();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // InstallOther returns RESULT_OK after launching Success itself, so the entered old values
        // have been used.
        if (requestCode == 1337) {
            if (resultCode == Activity.RESULT_OK) {
                clearOldValues();
            }
        }

        // Reset for every result, so any other child screen returning ends the new-address state;
        // only an OK from AddAddress sets it again.
        addressFromNew = false;
        if (requestCode == 4242) {
            if (resultCode == Activity.RESULT_OK) {
                addressFromNew = true;
                // A new address has no uuid. With addressFromNew set, refreshViews accepts it
                // without the duplicate alert and updatePairButton enables pairing.
                locationStore.setAddressUuid(null);

                ((TextView) findViewById(R.id.address)).setText(locationStore.getAddressTitle());
                ((TextView) findViewById(R.id.floor)).setText(locationStore.getFloorTitle());
                ((TextView) findViewById(R.id.apartment)).setText(locationStore.getApartmentTitle());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().info("PairingActivity", "onCreate this Activity.");

        setContentView(R.layout.activity_pairing_main);

        pairButton = (BigButton) findViewById(R.id.bigButton);

        // The header's right button goes back to file selection and closes this screen.
        Header header = (Header) findViewById(R.id.header);
        header.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PairingActivity.this, SelectFile.class);
                startActivityForResult(intent, 0);
                finish();
            }
        });

        setupReplaceButton();

        oldEnergyEdit = (EditText) findViewById(R.id.old_values_energy);
        oldVolumeEdit = (EditText) findViewById(R.id.old_values_volume);

        // Both old value inputs recompute the pair button as the user types.
        oldEnergyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePairButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        oldVolumeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePairButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        energyUnitView = (TextView) findViewById(R.id.energyUnit);
        // Reuses the last unit chosen through setEnergyUnit.
        selectedEnergyUnit = App.getInstance().getOldEnergyUnit();
        energyUnitView.setText(selectedEnergyUnit.toString());
        energyUnitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, preselecting the current unit; the choice
                // goes through setEnergyUnit.
                unitDialog = new UnitChooserDialog(PairingActivity.this, selectedEnergyUnit, new UnitSelectionListener() {
                    @Override
                    public void onUnitSelected(EnergyUnit selected) {
                        setEnergyUnit(selected);
                    }
                });

                unitDialog.show();
            }
        });

        // Location stuff
        // Address
        findViewById(R.id.location_address_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectAddress();
            }
        });

        // Floor
        findViewById(R.id.location_floor_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectFloor();
            }
        });

        // Apartment
        findViewById(R.id.location_apartment_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectApartment();
            }
        });

        // Location stuff end

        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pairButton.isEnabled() && !pairButton.isSpinning()) {
                    ActionHelper.hideKeyboard(PairingActivity.this, null);

                    // Saves the typed placement into the store before the command runs, although
                    // the pairing text itself uses only address, floor and apartment.
                    locationStore.setLocationTitle(((EditText) findViewById(R.id.placement)).getText().toString());

                    startPairing();
                }
            }
        });

        // The left button routes to manual install, with the same enabled and spinning checks as
        // pairing.
        pairButton.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pairButton.isEnabled() && !pairButton.isSpinning()) {
                    openInstallOther();
                }
            }
        });

        // Adding an address has no enabled or spinning check.
        pairButton.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddAddress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Set picked address values to null
        super.onDestroy();

        // A newly added address is dropped entirely (address, floor and apartment titles). A
        // listed one keeps its address and floor but loses its apartment and placement.
        if (addressFromNew) {
            locationStore.setAddressTitle(null);
            locationStore.setFloorTitle(null);
            locationStore.setApartmentTitle(null);
        } else {
            locationStore.setApartmentTitle(null);
            locationStore.setLocationTitle(null);
        }
    }

    @Override
    protected void onResume() {
        // Without a chosen project the screen hands over to SelectFile and closes. Otherwise it
        // reloads its views, which also applies any result just handled in onActivityResult.
        if (locationStore.getProjectTitle() == null || locationStore.getProjectUuid() == null) {
            Intent intent = new Intent(this, SelectFile.class);
            startActivity(intent);
            finish();
        } else {
            refreshViews();
        }
        super.onResume();
    }
}
