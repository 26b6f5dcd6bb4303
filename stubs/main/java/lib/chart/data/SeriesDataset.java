// Stand-in for a chart library's dataset (the published library is not served): the series a
// chart draws, in order.
package lib.chart.data;

import java.util.ArrayList;
import java.util.List;

public class SeriesDataset {

    private final List<DataSeries> series = new ArrayList<DataSeries>();

    public void addSeries(DataSeries dataSeries) {
        series.add(dataSeries);
    }

    public List<DataSeries> getSeries() {
        return series;
    }
}
