// Stand-in for a chart library's data series (the published library is not served): the
// (x, y) points of one line, drawn against one of the chart's scales.
package lib.chart.data;

import java.util.ArrayList;
import java.util.List;

public class DataSeries {

    /** The scale (y range) this series is drawn against: 0 is the first. */
    public final int scale;

    private final List<double[]> points = new ArrayList<double[]>();

    public DataSeries(String title, int scale) {
        this.scale = scale;
    }

    public void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    public void clear() {
        points.clear();
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
