// Stand-in for a chart library's line strokes (the published library is not served).
package lib.chart.style;

public enum LineStroke {
    /** A solid line. */
    PRIMARY(null),
    /** A dashed line. */
    SECONDARY(new float[] {10, 5});

    /** On and off lengths of the dashes, in pixels, or null for a solid line. */
    public final float[] dashIntervals;

    LineStroke(float[] dashIntervals) {
        this.dashIntervals = dashIntervals;
    }
}
