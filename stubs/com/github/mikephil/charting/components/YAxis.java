// Stand-in for MPAndroidChart 3 (not served): a vertical axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * Ignored, since no axis is drawn here.
     */
    public void setDrawZeroLine(boolean enabled) {
    }
}
