// Stand-in for a chart library's chart view (the published library is not served): a View that
// draws its chart (a SmoothLineChart here) over its whole area.
package lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import lib.chart.plot.AxisChart;

public class ChartGraphView extends View {

    private final AxisChart chart;

    public ChartGraphView(Context context, AxisChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight());
    }

    /** Draws the chart again, from any thread. */
    public void redraw() {
        postInvalidate();
    }
}
