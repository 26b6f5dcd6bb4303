// Stand-in for a chart library's x/y chart (the published library is not served): draws each
// series in its scale's range inside the margins, the fills below the lines, and the text labels.
package lib.chart.plot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.chart.data.DataSeries;
import lib.chart.data.SeriesDataset;
import lib.chart.style.MultiSeriesStyle;
import lib.chart.style.SeriesStyle;

public abstract class AxisChart {

    private static final int X_LABELS_COLOR = Color.GRAY;

    public final SeriesDataset dataset;
    public final MultiSeriesStyle style;

    /**
     * Per scale, the range of the last draw as {minX, maxX, minY, maxY}: the style's bounds where
     * set, the series' otherwise.
     */
    public final Map<Integer, double[]> calcRange = new HashMap<Integer, double[]>();
    /** The plot area of the last draw (the view less the margins); null before the first draw. */
    public Rect screenRect;

    protected AxisChart(SeriesDataset dataset, MultiSeriesStyle style) {
        this.dataset = dataset;
        this.style = style;
    }

    /** The line through the given screen points {x0, y0, x1, y1, ...}. */
    protected abstract Path seriesPath(float[] points);

    public void draw(Canvas canvas, int width, int height) {
        final int[] margins = style.margins;
        screenRect = new Rect(margins[1], margins[0], width - margins[3], height - margins[2]);
        for (int scale = 0; scale < style.minX.length; scale++) {
            calcRange.put(scale, range(scale));
        }

        final Paint paint = new Paint();
        paint.setAntiAlias(style.antialiasing);
        final List<DataSeries> series = dataset.getSeries();
        final float[][] points = new float[series.size()][];
        final Path[] paths = new Path[series.size()];
        for (int i = 0; i < series.size(); i++) {
            if (series.get(i).getItemCount() > 0) {
                points[i] = toScreen(series.get(i));
                paths[i] = seriesPath(points[i]);
            }
        }

        canvas.save();
        canvas.clipRect(screenRect);
        // All fills first, so that no fill covers another series' line.
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.size(); i++) {
            if (paths[i] == null) {
                continue;
            }
            for (SeriesStyle.FillArea fill : style.seriesStyles.get(i).fillAreas) {
                final Path area = new Path(paths[i]);
                area.lineTo(points[i][points[i].length - 2], screenRect.bottom);
                area.lineTo(points[i][0], screenRect.bottom);
                area.close();
                paint.setColor(fill.color);
                canvas.drawPath(area, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < series.size(); i++) {
            if (paths[i] == null) {
                continue;
            }
            final SeriesStyle seriesStyle = style.seriesStyles.get(i);
            paint.setColor(seriesStyle.color);
            paint.setStrokeWidth(seriesStyle.lineWidth);
            final float[] dashes = seriesStyle.stroke.dashIntervals;
            paint.setPathEffect(dashes == null ? null : new DashPathEffect(dashes, 0));
            canvas.drawPath(paths[i], paint);
            paint.setPathEffect(null);
            canvas.drawPoints(points[i], paint);
        }
        canvas.restore();

        drawLabels(canvas, paint, height);
    }

    private double[] range(int scale) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (DataSeries series : dataset.getSeries()) {
            if (series.scale != scale) {
                continue;
            }
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        return new double[] {
            style.isMinXSet(scale) ? style.minX[scale] : minX,
            style.isMaxXSet(scale) ? style.maxX[scale] : maxX,
            style.isMinYSet(scale) ? style.minY[scale] : minY,
            style.isMaxYSet(scale) ? style.maxY[scale] : maxY
        };
    }

    private float screenX(double x, double[] range) {
        return (float) (screenRect.left + (x - range[0]) * screenRect.width() / (range[1] - range[0]));
    }

    private float screenY(double y, double[] range) {
        return (float) (screenRect.top + (range[3] - y) * screenRect.height() / (range[3] - range[2]));
    }

    private float[] toScreen(DataSeries series) {
        final double[] range = calcRange.get(series.scale);
        final float[] points = new float[series.getItemCount() * 2];
        for (int i = 0; i < series.getItemCount(); i++) {
            points[2 * i] = screenX(series.getX(i), range);
            points[2 * i + 1] = screenY(series.getY(i), range);
        }
        return points;
    }

    /** The x labels in the bottom margin, against scale 0; each scale's y labels at its side of the plot. */
    private void drawLabels(Canvas canvas, Paint paint, int height) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(style.labelsTextSize);
        paint.setColor(X_LABELS_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        final double[] xRange = calcRange.get(0);
        for (Map.Entry<Double, String> label : style.xTextLabels.entrySet()) {
            if (label.getKey() >= xRange[0] && label.getKey() <= xRange[1]) {
                canvas.drawText(label.getValue(), screenX(label.getKey(), xRange), height - paint.descent(), paint);
            }
        }

        for (int scale = 0; scale < style.yTextLabels.size(); scale++) {
            final double[] range = calcRange.get(scale);
            final Paint.Align side = style.yAxisAlign[scale];
            final float x = side == Paint.Align.RIGHT ? screenRect.right : screenRect.left;
            paint.setColor(style.yLabelsColors[scale]);
            paint.setTextAlign(style.yLabelsAlign[scale]);
            for (Map.Entry<Double, String> label : style.yTextLabels.get(scale).entrySet()) {
                if (label.getKey() >= range[2] && label.getKey() <= range[3]) {
                    // Centred on the label's value.
                    final float baseline = screenY(label.getKey(), range) - (paint.ascent() + paint.descent()) / 2;
                    canvas.drawText(label.getValue(), x, baseline, paint);
                }
            }
        }
    }
}
