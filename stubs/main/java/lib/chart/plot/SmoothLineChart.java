// Stand-in for a chart library's smoothed line chart (the published library is not served): each
// series drawn as a curve through its points.
package lib.chart.plot;

import android.graphics.Path;

import lib.chart.data.SeriesDataset;
import lib.chart.style.MultiSeriesStyle;

public class SmoothLineChart extends AxisChart {

    /**
     * How round the curve is: each point's handles reach smoothness times half the distance
     * between its neighbours (0 draws straight lines; about 1/3 is a Catmull-Rom curve).
     */
    public final float smoothness;

    public SmoothLineChart(SeriesDataset dataset, MultiSeriesStyle style, float smoothness) {
        super(dataset, style);
        this.smoothness = smoothness;
    }

    /** Cubic Bezier segments between the points; the end points use themselves as missing neighbours. */
    @Override
    protected Path seriesPath(float[] points) {
        final int count = points.length / 2;
        final float reach = smoothness / 2;
        final Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 0; i + 1 < count; i++) {
            final int previous = Math.max(i - 1, 0);
            final int next = i + 1;
            final int afterNext = Math.min(i + 2, count - 1);
            path.cubicTo(
                    points[2 * i] + (points[2 * next] - points[2 * previous]) * reach,
                    points[2 * i + 1] + (points[2 * next + 1] - points[2 * previous + 1]) * reach,
                    points[2 * next] - (points[2 * afterNext] - points[2 * i]) * reach,
                    points[2 * next + 1] - (points[2 * afterNext + 1] - points[2 * i + 1]) * reach,
                    points[2 * next],
                    points[2 * next + 1]);
        }
        return path;
    }
}
