// Stand-in for a chart library's multi-series style (the published library is not served): how a
// chart with several series and scales is laid out, and each series' SeriesStyle.
package lib.chart.style;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each scale is one y range (with its own x range), set here or, where left unset, taken from
 * its series when drawn. Series i is drawn with seriesStyles.get(i).
 */
public class MultiSeriesStyle {

    public boolean antialiasing = true;
    /** The text size of the labels, in pixels. */
    public float labelsTextSize = 10;
    /** Space around the plot, in pixels: top, left, bottom, right. The x labels go in the bottom one. */
    public int[] margins = {0, 0, 0, 0};

    // Features this small chart does not have: panning, zooming, clicking, a legend, axis lines,
    // automatic numeric labels (showLabels with xLabelCount/yLabelCount of them), writing the
    // minimum and maximum values, marks larger than a point. The fields are kept for callers,
    // which switch them off; nothing reads them. The text labels below are always drawn.
    public boolean panXEnabled;
    public boolean panYEnabled;
    public boolean zoomXEnabled;
    public boolean zoomYEnabled;
    public boolean clickEnabled;
    public boolean showLegend;
    public boolean showAxes;
    public boolean showLabels;
    public int xLabelCount;
    public int yLabelCount;
    public boolean showMinimum;
    public boolean showMaximum;
    public float pointSize;

    /** Per scale; NaN where unset. */
    public final double[] minX;
    public final double[] maxX;
    public final double[] minY;
    public final double[] maxY;

    /** Per scale: the side of the plot its y labels stand at, and how they are aligned there. */
    public final Paint.Align[] yAxisAlign;
    public final Paint.Align[] yLabelsAlign;
    public final int[] yLabelsColors;

    /** Text labels by their x value, and per scale by their y value. */
    public final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    public final List<Map<Double, String>> yTextLabels = new ArrayList<Map<Double, String>>();

    public final List<SeriesStyle> seriesStyles = new ArrayList<SeriesStyle>();

    public MultiSeriesStyle(int scaleCount) {
        minX = unset(scaleCount);
        maxX = unset(scaleCount);
        minY = unset(scaleCount);
        maxY = unset(scaleCount);
        yAxisAlign = new Paint.Align[scaleCount];
        yLabelsAlign = new Paint.Align[scaleCount];
        yLabelsColors = new int[scaleCount];
        for (int i = 0; i < scaleCount; i++) {
            yTextLabels.add(new TreeMap<Double, String>());
        }
    }

    private static double[] unset(int scaleCount) {
        final double[] values = new double[scaleCount];
        Arrays.fill(values, Double.NaN);
        return values;
    }

    /** There are no zoom buttons; see the fields above. */
    public void setZoomButtonsVisible(boolean visible) {
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text, int scale) {
        yTextLabels.get(scale).put(y, text);
    }

    public void setYAxisMin(double min, int scale) {
        minY[scale] = min;
    }

    public void setYAxisMax(double max, int scale) {
        maxY[scale] = max;
    }

    public boolean isMinXSet(int scale) {
        return !Double.isNaN(minX[scale]);
    }

    public boolean isMaxXSet(int scale) {
        return !Double.isNaN(maxX[scale]);
    }

    public boolean isMinYSet(int scale) {
        return !Double.isNaN(minY[scale]);
    }

    public boolean isMaxYSet(int scale) {
        return !Double.isNaN(maxY[scale]);
    }
}
