// Stand-in for a chart library's point shapes (the published library is not served).
package lib.chart.plot;

public enum PointShape {
    /** A dot on each data point, as wide as the line. */
    POINT
}
