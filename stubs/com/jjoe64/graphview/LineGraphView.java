// Stand-in for GraphView 3 (not served): draws each series as a plain line over the viewport and
// the manual y bounds.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewData[] values, GraphViewSeries.GraphViewSeriesStyle style) {
        paint.setColor(style.color);
        paint.setStrokeWidth(style.thickness);
        double size = viewportSize > 0 ? viewportSize : 1;
        for (int i = 1; i < values.length; i++) {
            canvas.drawLine(x(values[i - 1], size), y(values[i - 1]), x(values[i], size), y(values[i]), paint);
        }
    }

    private float x(GraphViewData d, double size) {
        return (float) ((d.valueX - viewportStart) * getWidth() / size);
    }

    private float y(GraphViewData d) {
        // The y bounds default to 0–100 and always apply here, while GraphView scales to the data
        // unless a manual y axis is set.
        return (float) (getHeight() - (d.valueY - manualMinY) * getHeight() / (manualMaxY - manualMinY));
    }
}
