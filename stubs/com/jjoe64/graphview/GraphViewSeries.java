// Stand-in for GraphView 3 (not served): one series' points and line style.
package com.jjoe64.graphview;

public class GraphViewSeries {
    public static class GraphViewSeriesStyle {
        public int color;
        public int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    private final GraphViewSeriesStyle style;
    private GraphView.GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.style = style;
        this.values = values;
    }

    /**
     * Only swaps the array, while GraphView redraws the graphs showing the series; here the change
     * waits for the next invalidate.
     */
    public void resetData(GraphView.GraphViewData[] values) { this.values = values; }
    public GraphView.GraphViewData[] getValues() { return values; }
    public GraphViewSeriesStyle getStyle() { return style; }
}
