// Stand-in for MPAndroidChart 3 (not served): an axis and its range.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    /**
     * Unset bounds read as NaN here, while MPAndroidChart returns the range it computed from the
     * data.
     */
    protected float axisMaximum = Float.NaN;
    protected float axisMinimum = Float.NaN;
    protected boolean drawGridLines = true;
    protected boolean drawLabels = true;

    public float getAxisMaximum() { return axisMaximum; }
    public void setAxisMaximum(float max) { this.axisMaximum = max; }
    public float getAxisMinimum() { return axisMinimum; }
    public void setAxisMinimum(float min) { this.axisMinimum = min; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }
}
