// Stand-in for GraphView 3 (not served; only 4.x is): keeps its series and viewport and lets a
// subclass draw them.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends LinearLayout {
    public enum LegendAlign { TOP, MIDDLE, BOTTOM }

    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    protected final GraphViewStyle style = new GraphViewStyle();
    protected double viewportStart;
    protected double viewportSize;
    protected double manualMaxY = 100;
    protected double manualMinY;

    /**
     * The title is ignored and never drawn here, unlike GraphView.
     */
    public GraphView(Context context, String title) {
        super(context);
        setWillNotDraw(false);
    }

    public GraphViewStyle getGraphViewStyle() { return style; }
    public void addSeries(GraphViewSeries s) { series.add(s); invalidate(); }
    public void removeSeries(GraphViewSeries s) { series.remove(s); invalidate(); }
    public void setViewPort(double start, double size) { viewportStart = start; viewportSize = size; invalidate(); }
    public void setManualYAxisBounds(double max, double min) { manualMaxY = max; manualMinY = min; }
    /**
     * Ignored here, as are scrolling, scaling, legend and labels below: the manual y bounds always
     * apply and no touch handling is set up.
     */
    public void setManualYAxis(boolean manual) { }
    public void setScrollable(boolean scrollable) { }
    public void setScalable(boolean scalable) { }
    public void setShowLegend(boolean show) { }
    public void setLegendAlign(LegendAlign align) { }
    public void setShowHorizontalLabels(boolean show) { }
    public void setShowVerticalLabels(boolean show) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFFFFFFFF);
        for (GraphViewSeries s : series) {
            drawSeries(canvas, s.getValues(), s.getStyle());
        }
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style);
}
