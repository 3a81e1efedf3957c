// Stand-in for GraphView 3 (not served): the graph's colours and label sizes.
package com.jjoe64.graphview;

public class GraphViewStyle {
    private int gridColor = 0xFFAAAAAA;
    private int legendWidth = 120;

    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setLegendWidth(int width) { legendWidth = width; }
    public int getLegendWidth() { return legendWidth; }
}
