// Stand-in for GraphView 3 (not served): the graph's colours and label sizes.
package com.jjoe64.graphview;

public class GraphViewStyle {
    /**
     * Ignored, since no grid or legend is drawn here.
     */
    public void setGridColor(int color) { }
    public void setLegendWidth(int width) { }
}
