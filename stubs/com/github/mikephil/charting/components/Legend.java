// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting.components.Legend), which no registry
// serves: the colour/label pairs under the chart, taken from the data sets unless set custom.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT, BELOW_CHART_CENTER
    }

    private int[] customColors;
    private String[] customLabels;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private boolean wordWrapEnabled = false;

    public void setCustom(int[] colors, String[] labels) {
        this.customColors = colors;
        this.customLabels = labels;
    }

    public int[] getCustomColors() {
        return customColors;
    }

    public String[] getCustomLabels() {
        return customLabels;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
