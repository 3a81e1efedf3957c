// Stand-in for MPAndroidChart 3 (not served): a line's points and the drawing settings the app sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private final List<Entry> values;
    private final String label;
    private int color = 0xFF000000;
    private float lineWidth = 1f;
    private boolean visible = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        this.label = label;
    }

    public String getLabel() { return label; }

    public List<Entry> getValues() { return values; }
    public int getEntryCount() { return values.size(); }
    public boolean addEntry(Entry e) { return values.add(e); }
    public boolean removeFirst() { return !values.isEmpty() && values.remove(0) != null; }
    @Override public void clear() { values.clear(); }
    @Override public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public void setFillColor(int color) { }
    public void setFillAlpha(int alpha) { }
    public void setDrawFilled(boolean filled) { }
    public float getLineWidth() { return lineWidth; }
    /**
     * Stored as given here, while MPAndroidChart clamps it to 0–10 dp and stores pixels; this
     * chart draws it as pixels, at least 1.
     */
    public void setLineWidth(float width) { this.lineWidth = width; }
    /**
     * Ignored, since the chart always draws straight segments.
     */
    public void setMode(Mode mode) { }
    public void setCubicIntensity(float intensity) { }
    public void setDrawCircles(boolean enabled) { }
    public void setCircleRadius(float radius) { }
    public void setDrawValues(boolean enabled) { }
    public void setHighlightEnabled(boolean enabled) { }
    public void setAxisDependency(YAxis.AxisDependency dependency) { }
}
