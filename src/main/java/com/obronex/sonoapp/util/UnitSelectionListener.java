/*
 * Callback through which UnitChooserDialog reports the tapped energy unit.
 */
package com.obronex.sonoapp.util;

import app.director.bits.EnergyUnit;

public interface UnitSelectionListener {
    void onUnitSelected(EnergyUnit unit);
}
