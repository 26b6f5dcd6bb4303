// Stand-in for a chart library's series style (the published library is not served): how one
// series is drawn.
package lib.chart.style;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import lib.chart.plot.PointShape;

public class SeriesStyle {

    public int color = Color.BLUE;
    /** The line width in pixels. */
    public float lineWidth = 1;
    public LineStroke stroke = LineStroke.PRIMARY;
    public PointShape pointShape = PointShape.POINT;
    /** Areas filled next to the line. */
    public final List<FillArea> fillAreas = new ArrayList<FillArea>();

    /** An area filled in one colour between the line and an edge of the plot. */
    public static class FillArea {

        public enum Region {
            /** Between the line and the bottom of the plot. */
            BELOW
        }

        public int color = Color.argb(128, 0, 0, 255);

        public FillArea(Region region) {
        }
    }
}
