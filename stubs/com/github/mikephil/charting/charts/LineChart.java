// Stand-in for MPAndroidChart 3 (not served): keeps the data it is given and draws each visible
// dataset as a plain polyline over the visible x range and the left axis range; an enabled legend
// is each dataset's label in its colour, in a row along the bottom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "No chart data available.";
    private float visibleXRange = Float.NaN;
    private float lowestVisibleX;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) { this.data = data; invalidate(); }
    public LineData getData() { return data; }
    public void clear() { data = null; invalidate(); }
    public void notifyDataSetChanged() { invalidate(); }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setNoDataText(String text) { this.noDataText = text; }
    public void setVisibleXRangeMaximum(float range) { this.visibleXRange = range; }

    /** Scrolls so that the view ends at xValue. */
    public void moveViewToX(float xValue) {
        // This puts the right edge at xValue and never below 0, while MPAndroidChart moves the
        // left edge of the view to xValue, kept within the data's x range.
        lowestVisibleX = Float.isNaN(visibleXRange) ? 0 : Math.max(0, xValue - visibleXRange);
        invalidate();
    }

    /**
     * Offsets, grid background and the touch, drag and scale settings are all ignored here: the
     * lines fill the whole view and take no gestures, unlike MPAndroidChart.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(0xFF000000);
            canvas.drawText(noDataText, 10, getHeight() / 2f, paint);
            return;
        }
        // Unset bounds fall back to 0–100 on y and a width of 100 on x here, and the right axis
        // and description are never drawn, while MPAndroidChart fits its axes to the data.
        float minY = Float.isNaN(axisLeft.getAxisMinimum()) ? 0 : axisLeft.getAxisMinimum();
        float maxY = Float.isNaN(axisLeft.getAxisMaximum()) ? 100 : axisLeft.getAxisMaximum();
        float range = Float.isNaN(visibleXRange) ? 100 : visibleXRange;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(i);
            if (!set.isVisible()) continue;
            paint.setColor(set.getColor());
            paint.setStrokeWidth(Math.max(1f, set.getLineWidth()));
            Entry prev = null;
            for (Entry e : set.getValues()) {
                if (prev != null) {
                    canvas.drawLine(x(prev, range), y(prev, minY, maxY), x(e, range), y(e, minY, maxY), paint);
                }
                prev = e;
            }
        }
        if (!legend.isEnabled()) return;
        paint.setTextSize(legend.getTextSize() * getResources().getDisplayMetrics().density);
        float left = 10;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            canvas.drawText(set.getLabel(), left, getHeight() - paint.descent(), paint);
            left += paint.measureText(set.getLabel()) + paint.getTextSize();
        }
    }

    private float x(Entry e, float range) {
        return (e.getX() - lowestVisibleX) * getWidth() / range;
    }

    private float y(Entry e, float minY, float maxY) {
        return getHeight() - (e.getY() - minY) * getHeight() / (maxY - minY);
    }
}
