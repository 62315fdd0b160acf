/*
 * A readout adapter fixed to the ONE layout, built from a list of meter parameters.
 */
package app.meter.adapter;

import android.content.Context;

import app.director.bits.MeterParameter;

import java.util.List;

public class OneLoopAdapter extends ReadoutAdapter2 {
    public OneLoopAdapter(Context context, List<MeterParameter> parameters) {
        super(context, toItems(parameters), ReadoutLayout.ONE);
    }
}
