/*
 * A readout adapter fixed to the TWO layout, built from a list of meter parameters.
 */
package app.meter.adapter;

import android.content.Context;

import app.director.bits.MeterParameter;

import java.util.List;

public class TwoLoopAdapter extends ReadoutAdapter2 {
    public TwoLoopAdapter(Context context, List<MeterParameter> parameters) {
        super(context, toItems(parameters), ReadoutLayout.TWO);
    }
}
