package com.evrifen.naw.view.android.views.chart;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.cursor.CursorEvent;
import app.ui.cursor.CursorListener;
import app.ui.cursor.CursorView;
import app.ui.settings.ThemeManager;
import app.weather.model2.CurrentConditions;
import app.weather.model2.HourlyForecast;

import app.common.text.helpers.StringUtils;

import com.evrifen.android.nawnry.R;

import lib.chart.ChartGraphView;
import lib.chart.data.DataSeries;
import lib.chart.data.SeriesDataset;
import lib.chart.plot.AxisChart;
import lib.chart.plot.PointShape;
import lib.chart.plot.SmoothLineChart;
import lib.chart.style.LineStroke;
import lib.chart.style.MultiSeriesStyle;
import lib.chart.style.SeriesStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** A view to hold a chart with temperature and chance of rain */
public class WeatherChartView extends FrameLayout {

  public static final Logger logger = LoggerFactory.getLogger(WeatherChartView.class);

  /** The weather to display in the chart */
  public CurrentConditions weather;

  /**
   * Starts at -1, the index of no point, so a first touch notifies the listeners of its point,
   * and a touch before there are points notifies none.
   */
  public int selectedIndex = -1;
  /** The cursor view */
  public CursorView cursorView;

  /** A collection of the series we need to render */
  public final SeriesDataset seriesCollection = new SeriesDataset();

  /**
   * The data series of the temperature
   */
  public DataSeries temperatureSeries = new DataSeries("Temperature", 0);
  /** the data series of the precipitation */
  public DataSeries precipitationSeries = new DataSeries("Precip. Probability", 1);

  /** the renderer to use to draw our charts */
  public final SmoothLineChart chartRenderer;


  public final ChartGraphView chartView;

  /**
   * The chart plot that we'll be using here.
   */
  public final MultiSeriesStyle chartPlot;

  /**
   * A collection of listeners that should be notified for updates to this.
   */
  public List<CursorListener> listeners = new ArrayList<CursorListener>();

  /** format with no decimal places */
  public static final DecimalFormat wholeNumberFormat = new DecimalFormat("#");
  /** format with 3 decimal places for precip inches */
  public static final DecimalFormat threeDecimalFormat = new DecimalFormat("#.000");


  /**
   * @param context passed to the super class
   */
  public WeatherChartView(Context context) {
    this(context, null);
  }

  /**
   * @param context the context, passed to the super class
   * @param attrs the attributes, passed to the super class
   */
  public WeatherChartView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WeatherChartView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // create our series
    seriesCollection.addSeries(temperatureSeries);
    // Temperature is series 0 and precipitation series 1. setWeather adds the series styles in the
    // same order.
    seriesCollection.addSeries(precipitationSeries);

    // create our chart plot
    this.chartPlot = new MultiSeriesStyle(2);

    // create the chart renderer
    this.chartRenderer = new SmoothLineChart(seriesCollection, chartPlot, 0.3f);
    // findNearestIndex reads this renderer's style, calcRange and screenRect to map data points to
    // the pixels that were drawn.
    this.chartView = new ChartGraphView(context, chartRenderer);
    this.chartView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        try {
          // With no points this returns -1. Indexing hourlyForecasts with it throws
          // ArrayIndexOutOfBoundsException, which is caught below.
          int curr = findNearestIndex(WeatherChartView.this, event.getX());

          // Listeners are notified only when the nearest point changes, so dragging within one
          // point sends no repeat events.
          if (curr != selectedIndex) {
            selectedIndex = curr;
            notifyListeners(WeatherChartView.this, curr); // let listeners know about the cursor movement
          }
          // Consuming the event keeps the rest of the gesture, including moves, coming to this
          // listener.
          return true;
        } catch (IllegalArgumentException e) {
          logger.error("IllegalArgumentException caught: " + e.getMessage());
          e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
          logger.error("ArrayIndexOutOfBoundsException caught: " + e.getMessage());
          e.printStackTrace();
        }
        // Returning false for ACTION_DOWN means this view receives no further events of that
        // gesture.
        return false;
      }
    });
    addView(this.chartView);


    this.cursorView = new CursorView(context);
    // Registered first, so the cursor is updated before any listener added later, such as the
    // container's.
    addListener(cursorView); // add the cursor as a listener for these events.. this should update it

    // FrameLayout draws children in the order added, so the cursor is drawn over the chart.
    addView(this.cursorView);
  }

  public void addListener(CursorListener listener) {
    listeners.add(listener);
  }

  /**
   * Requires view.weather to be set and index to be within hourlyForecasts. Each listener gets its
   * own CursorEvent.
   */
  public static void notifyListeners(WeatherChartView view, int index) {
    final CurrentConditions current = view.weather;
    final HourlyForecast fcst = current.hourlyForecasts[index];
    for (CursorListener listener : view.listeners) {
      listener.onCursorEvent(new CursorEvent(index, fcst));
    }
  }

  /**
   * Returns the index of the temperature point whose x position is nearest touchX, comparing x
   * only, or -1 if the series is empty. Ties keep the earlier index because the comparison is
   * strict.
   */
  public static int findNearestIndex(WeatherChartView view, final double touchX) {

    double minDiff = Double.MAX_VALUE;
    int curr = -1;
    for (int i = 0;i < view.temperatureSeries.getItemCount();i++)
    {
      // we need to get the "screen" points -- these are the points that are rendered on the screen (absolute locations)
      AxisChart renderer = view.chartRenderer;

      double[] point = { view.temperatureSeries.getX(i), view.temperatureSeries.getY(i) };
      MultiSeriesStyle ax = renderer.style;

      //+ get x-axis min and max points
      double xMin = ax.minX[0];
      double xMax = ax.maxX[0];
      //+ get y-axis min and max points
      double yMin = ax.minY[0];
      double yMax = ax.maxY[0];

      // If any of the four bounds of scale 0 is unset, all four are taken from the renderer's
      // computed range, in the order x min, x max, y min, y max.
      if (!ax.isMinXSet(0) || !renderer.style.isMaxXSet(0) || !renderer.style.isMinYSet(0) || !renderer.style.isMaxYSet(0)) {
        double[] range = renderer.calcRange.get(0);
        xMin = range[0];
        xMax = range[1];
        yMin = range[2];
        yMax = range[3];
      }

      // Before the first draw there is no screenRect. In that case touchX is compared against raw
      // data x values, which are forecast indexes.
      if (renderer.screenRect != null) {
        //+ calculating screen coordinates based on min/max axis values and the screen width and height
        //+ this needs to be in the same way as what was drawn to the screen

        // shows x and y that can be compared to the screen point
        point = new double[] {
            renderer.screenRect.left + ((point[0] - xMin) * renderer.screenRect.width() / (xMax - xMin)),
            renderer.screenRect.top + ((yMax - point[1]) * renderer.screenRect.height() / (yMax - yMin))
        };
      }

      double dif = Math.abs(touchX - (point[0]));
      // Less than one pixel away counts as a hit and stops the search.
      if (Math.floor(dif) == 0) { // the touch is on this point
        curr = i;
        break;
      } else if (dif < minDiff) { // don't break yet, we'll find something close to is, then decide on that.
        minDiff = dif;
        curr = i;
      }
    }

    return curr;
  }
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    try {
      // The cursor follows every touch before the children see it, even when the chart's listener
      // rejects the event.
      cursorView.setCursorPosition(ev.getX());
      return super.dispatchTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      logger.error("IllegalArgumentException caught: " + e.getMessage());
      e.printStackTrace();
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.error("ArrayIndexOutOfBoundsException caught: " + e.getMessage());
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    try {
      if (getParent() != null) {
        // While dragging, ancestors such as a scrolling parent may not steal the gesture. Any
        // other action releases that hold.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
          getParent().requestDisallowInterceptTouchEvent(true);
        } else {
          getParent().requestDisallowInterceptTouchEvent(false);
        }
      }
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      logger.error("IllegalArgumentException caught: " + e.getMessage());
      e.printStackTrace();
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.error("ArrayIndexOutOfBoundsException caught: " + e.getMessage());
      e.printStackTrace();
    }

    return false;
  }

  public void refresh() {
    this.chartView.redraw();
    invalidate();
  }

  /**
   * Updates the view with the weather
   * @param weather the new weather (current conditions)
   */
  public void setWeather(final CurrentConditions weather) {
    // Stored first, because the helper methods below and notifyListeners read this field.
    this.weather = weather;

    // hourlyForecasts[0] is read below for the unit, so there must be at least one forecast.
    final HourlyForecast[] forecasts = weather.hourlyForecasts;

    // Build the x,y plots of the data
    int[] temperaturePlot = new int[forecasts.length];
    float[] precipPlot = new float[forecasts.length];
    for (int i = 0; i < forecasts.length; i++) {
      final HourlyForecast forecast = forecasts[i];
      temperaturePlot[i] = forecast.getTemperature();
      // Same scaling as the container's text: world values are plotted as is, and other values
      // divided by 100.
      precipPlot[i] = weather.isWorld() ? forecast.visibility : forecast.getVisibility() / 100f;
    }

    // clear the old values from the series and add the new ones
    temperatureSeries.clear();
    // Cleared first so a repeated call replaces the points rather than appending. x is the
    // forecast index, one point per step.
    precipitationSeries.clear();
    for (int i = 0; i < temperaturePlot.length; i++) {
      // pair the values up
      temperatureSeries.add(i, temperaturePlot[i]);
      precipitationSeries.add(i, precipPlot[i]);
    }

    final int minTemp = getMinimumTemperature();
    int maxTemp = getMaximumTemperature();
    float maxPrecip = getMaximumPrecipitation();


    // modify the plot, which will update the chart plot
    chartPlot.showLabels = false; // don't draw ticks (labels)
    chartPlot.antialiasing = true;

    // The label text size in pixels; the right margin below is this value rounded.
    final float fontSize = StringUtils.dpToPx(10.0f, getContext());

    chartPlot.panYEnabled = false;
    chartPlot.panXEnabled = false;
    chartPlot.zoomXEnabled = false;
    chartPlot.zoomYEnabled = false;

    chartPlot.clickEnabled = true;
    chartPlot.showLegend = false;
    chartPlot.showAxes = false;
    chartPlot.setZoomButtonsVisible(false);
    chartPlot.labelsTextSize = fontSize;
    chartPlot.pointSize = 10.0f;

    //+ offsets for the labels on the y axis
    final int xOffset = Math.round(fontSize);
    chartPlot.margins = new int[] {0, 0, xOffset, 0};

    // set the labels for the x axis (time steps), in place of those of an earlier weather
    chartPlot.xLabelCount = 0;
    chartPlot.xTextLabels.clear();
    for (int i = 0; i < forecasts.length;i++) { // set the time intervals
      // With 24 or more forecasts, every fourth index except 0 gets a label (4, 8, 12…); otherwise
      // every index does.
      if (weather.hourlyForecasts.length >= 24) { // iteral intervals (four hours)
        if (i % 4 == 0 && i != 0) {
          chartPlot.addXTextLabel(i, forecasts[i].time.toString("h a"));
        }
      } else {// interval of 1 (all)
        chartPlot.addXTextLabel(i, forecasts[i].time.toString("h a"));
      }
    }

    chartPlot.yLabelCount = 0;
    chartPlot.yTextLabels.get(0).clear();
    int temperatureRange = maxTemp - minTemp;
    int temperatureInterval = 5;
    // Padding makes the range at least 20, so this divisor is at least 4. Example: min 50, max 80
    // gives range 30 and step 6, so labels appear at 54, 60, 66, 72, 78.
    int tempIntervals = temperatureRange / temperatureInterval; // get the difference, make sure we always get five values
    for (int i = minTemp; i < maxTemp; i++) {
      if (i % tempIntervals == 0) { // we get itervals
        chartPlot.addYTextLabel(i, " " + i + getContext().getString(R.string.degree_symbol), 0);
      }
    }

    // Reset before adding the labels for scale 1.
    chartPlot.yLabelCount = 0;
    chartPlot.yTextLabels.get(1).clear();
    String precipTail = weather.isWorld()  ? "%" : weather.hourlyForecasts[0].converter.getPrecipitationUnit(); // inches or millimeters
    DecimalFormat decimalFormat = weather.isWorld() ? wholeNumberFormat : threeDecimalFormat;
    float precipInterval = 5;
    float precipRange = (maxPrecip);
    // The step is one fifth of the top. A world top of 105 gives labels at 0, 21, 42, 63, 84; the
    // top itself is excluded.
    float precipIntervals = (precipRange / precipInterval);
    // Each label's value is worked out from its step, as adding up float steps drifts off them.
    for (int step = 0; step < precipInterval; step++) {
      final float i = step * precipIntervals;
      chartPlot.addYTextLabel(i, decimalFormat.format(i) + precipTail + " ", 1 /*0 is primary and 1 is secondary*/);
    }

    // set the visible range
    chartPlot.showMinimum = false; // show minimum value
    chartPlot.showMaximum = false; // show maximum value

    // basically, we'll first use the the chart plot as a way to determine x and y values, then translate those formats to the screen.
    // Here for the axes, we'll set the minimum and maximum.
    chartPlot.setYAxisMin(minTemp, 0); // left axis
    chartPlot.setYAxisMax(maxTemp, 0); // left axis

    chartPlot.yLabelsAlign[0] = Paint.Align.LEFT;
    chartPlot.yAxisAlign[0] = Paint.Align.LEFT;

    if (ThemeManager.supportsMaterial()) {
      chartPlot.yLabelsColors[0] = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEMPERATURE_SCALE_TEXT);
    } else {
      TypedValue typedValue = new TypedValue();
      getContext().getTheme().resolveAttribute(R.attr.temperatureScaleTextColor, typedValue, true);
      chartPlot.yLabelsColors[0] = typedValue.data;
    }

    chartPlot.setYAxisMin(0, 1);
    // The precipitation scale always starts at 0.
    chartPlot.setYAxisMax(maxPrecip, 1);

    chartPlot.yLabelsAlign[1] = Paint.Align.RIGHT; // second range, point number one is right
    chartPlot.yAxisAlign[1] = Paint.Align.RIGHT;

    if (ThemeManager.supportsMaterial()) {
      chartPlot.yLabelsColors[1] = ThemeManager.getColor(ThemeManager.ThemeColorAttr.PROBABILITY_SCALE_TEXT);
    } else {
      TypedValue typedValue = new TypedValue();
      getContext().getTheme().resolveAttribute(R.attr.probabilityScaleTextColor, typedValue, true);
      chartPlot.yLabelsColors[1] = typedValue.data;
    }

    // Display temperature as points with a fill below the line
    SeriesStyle temperatureStyle = new SeriesStyle();
    temperatureStyle.pointShape = PointShape.POINT;
    temperatureStyle.stroke = LineStroke.PRIMARY;

    if (ThemeManager.supportsMaterial()) {
      temperatureStyle.color = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEMPERATURE_LINE);
    } else {
      temperatureStyle.color = ThemeManager.resolveThemeAttr(getContext(), R.attr.temperatureLineColor);
    }

    temperatureStyle.lineWidth = StringUtils.dpToPx(2.0f, getContext());// set the line width

    SeriesStyle.FillArea stopFill = new SeriesStyle.FillArea(SeriesStyle.FillArea.Region.BELOW); // bottom fill style
    if (ThemeManager.supportsMaterial()) {
      stopFill.color = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEMPERATURE_FILL);
    } else {
      TypedValue typedValue = new TypedValue();
      getContext().getTheme().resolveAttribute(R.attr.temperatureFillColor, typedValue, true);
      stopFill.color = typedValue.data;
    }
    temperatureStyle.fillAreas.add(stopFill);

    // add this style to the plot lines, in place of those of an earlier weather
    chartPlot.seriesStyles.clear();
    chartPlot.seriesStyles.add(temperatureStyle);

    // Ceate a chance of rain style, this one will be a line and points
    SeriesStyle chanceOfRainStyle = new SeriesStyle();
    chanceOfRainStyle.pointShape = PointShape.POINT;
    chanceOfRainStyle.stroke = LineStroke.SECONDARY;
    if (ThemeManager.supportsMaterial()) {
      chanceOfRainStyle.color = ThemeManager.getColor(ThemeManager.ThemeColorAttr.PROBABILITY_LINE);
    } else {
      TypedValue typedValue = new TypedValue();
      getContext().getTheme().resolveAttribute(R.attr.probabilityLineColor, typedValue, true);
      chanceOfRainStyle.color = typedValue.data;
    }
    chanceOfRainStyle.lineWidth = StringUtils.dpToPx(2.0f, getContext());// set the line width (stroke)
    SeriesStyle.FillArea rainStopFill = new SeriesStyle.FillArea(SeriesStyle.FillArea.Region.BELOW); // bottom fill style
    if (ThemeManager.supportsMaterial()) {
      rainStopFill.color = ThemeManager.getColor(ThemeManager.ThemeColorAttr.PROBABILITY_FILL);
    } else {
      TypedValue typedValue = new TypedValue();
      getContext().getTheme().resolveAttribute(R.attr.probabilityFillColor, typedValue, true);
      rainStopFill.color = typedValue.data;
    }
    chanceOfRainStyle.fillAreas.add(rainStopFill);

    // add this style to the plot lines (so it's drawn as well)
    chartPlot.seriesStyles.add(chanceOfRainStyle);

    refresh(); // update the view
  }

  /**
   * @return the max possible precipitation value for the range of the chart
   */
  private float getMaximumPrecipitation() {
    // Adjust the y axis for the chance of rain
    float maxPrecip = weather.isWorld()  ? 105 : 0;
    if (!weather.isWorld()) {
      for (final HourlyForecast forecast : weather.hourlyForecasts) {
        // Find the maximum
        if (forecast.getVisibility() / 100f > maxPrecip) {
          maxPrecip = forecast.getVisibility() / 100f;
        }
      }
      // Also keeps the top above zero when every value is 0, so the label step in setWeather never
      // becomes 0.
      maxPrecip += .01f; // Adds a little extra room at the top of the y axis.
    }
    return maxPrecip;
  }

  /**
   * Get's the maximum temperature for the range
   *
   * @return the maximum temperature that we'll use for this chart.
   */
  private int getMaximumTemperature() {
    // With no forecasts this stays at Integer.MIN_VALUE before the padding is added.
    int maxTemp = Integer.MIN_VALUE;
    for (final HourlyForecast forecast : weather.hourlyForecasts) {
      // Find the maximum
      if (forecast.getTemperature() > maxTemp) {
        maxTemp = forecast.getTemperature();
      }
    }

    maxTemp += 10;// Adds a little extra room at the top of the y axis.
    return maxTemp;
  }

  /**
   * @return the minimum temperature for the range using this chart view.
   */
  private int getMinimumTemperature() {
    // With no forecasts this stays at Integer.MAX_VALUE before the padding is subtracted.
    int minTemp = Integer.MAX_VALUE;
    for (final HourlyForecast forecast : weather.hourlyForecasts) {
      // Find the minimum
      if (forecast.getTemperature() < minTemp) {
        minTemp = forecast.getTemperature();
      }
    }

    minTemp -= 10;// Adds a little extra room at the bottom of the y axis.
    return minTemp;
  }
}
