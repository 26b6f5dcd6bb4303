/*
 * Unit converter for metric display that turns Fahrenheit into Celsius and miles per hour into
 * kilometres per hour, rounding to integers. Precipitation already in millimetres is returned
 * unchanged, and unit labels come from the string resources.
 */
package app.news.feed2;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

/**
 * Converts incoming values; convertPrecipitation passes its value through unchanged.
 */
public class MetricUnits implements UnitConverter {

    public final static UnitConverter metric = new MetricUnits();

    /**
     * Example: 212 gives 100 and 32 gives 0; 0 gives -17.8, which Math.round turns into -18.
     */
    @Override
    public int convertTemperature(int value){
        // degc = (degf - 32) x 5/9
        return Math.round((value - 32f) * 5f / 9f);
    }


    @Override
    public String getTemperatureUnit(){ return NawApplication.getAppContext().getString(R.string.units_celsius); }


    @Override
    public int convertWindSpeed(int value){
        // Example: 10 mph times 1.609344 is 16.09, which rounds to 16 km/h.
        return Math.round(value * 1.609344f);
    }

    @Override
    public String getPrecipitationUnit(){
        return NawApplication.getAppContext().getString(R.string.units_mm);
    }

    @Override
    public int convertPrecipitation(int millimetres) {
        return millimetres;
    }

    @Override
    public String getWindSpeedUnit(){
        return NawApplication.getAppContext().getString(R.string.units_kph);
    }
}
