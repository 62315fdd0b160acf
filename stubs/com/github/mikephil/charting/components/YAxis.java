// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.components.YAxis), which no registry
// serves: a left or right value axis, optionally starting at zero.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private boolean startAtZero = true;

    public void setStartAtZero(boolean enabled) {
        this.startAtZero = enabled;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }
}
