/*
 * Lists four energy units as rows with radio images, marks the unit passed in, and reports a
 * tapped row to the listener. Tapping does not redraw the radios or dismiss the dialog here, so
 * the caller acts from onUnitSelected.
 */
package com.obronex.sonoapp.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.director.bits.EnergyUnit;

import com.obronex.sonoapp.R;

/**
 *  A simple Dialog representing the internal view of the "Set unit" button.
 */
public class UnitChooserDialog extends Dialog {

    /**
     * Read only in onCreate to mark the initial row; a tap does not change it.
     */
    private EnergyUnit selectedUnit;
    /**
     * Must be non-null, because each row's click handler calls it directly.
     */
    private UnitSelectionListener listener;

    public UnitChooserDialog(Activity activity, EnergyUnit selectedUnit, UnitSelectionListener listener) {
        super(activity);
        this.selectedUnit = selectedUnit;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This layout must contain the four row ids and checkbox ids used below.
        setContentView(R.layout.activity_pairing_choose_unit);

        // A null selectedUnit throws NullPointerException here, so callers must pass a unit.
        switch (selectedUnit) {
            case KWH:
                ((ImageView) findViewById(R.id.units_kwh_checkbox)).setImageResource(R.drawable.btn_radio_on);
                break;
            case MWH:
                ((ImageView) findViewById(R.id.units_mwh_checkbox)).setImageResource(R.drawable.btn_radio_on);
                break;
            case GCAL:
                ((ImageView) findViewById(R.id.units_gcal_checkbox)).setImageResource(R.drawable.btn_radio_on);
                break;
            case GJ:
                ((ImageView) findViewById(R.id.units_gj_checkbox)).setImageResource(R.drawable.btn_radio_on);
                break;
        }

        // Each row reports its own unit; the caller decides what happens next, including closing
        // the dialog.
        findViewById(R.id.units_kwh_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnitSelected(EnergyUnit.KWH);
            }
        });
        findViewById(R.id.units_mwh_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnitSelected(EnergyUnit.MWH);
            }
        });
        findViewById(R.id.units_gj_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnitSelected(EnergyUnit.GJ);
            }
        });
        findViewById(R.id.units_gcal_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnitSelected(EnergyUnit.GCAL);
            }
        });
    }
}
