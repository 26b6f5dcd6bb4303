/*
 * Unit converter for imperial display that returns temperature and wind speed unchanged and
 * converts precipitation from millimetres to whole inches. Unit labels come from the application's
 * string resources, so the application context must exist before they are called.
 */
package app.news.feed2;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

/**
 * Values pass through unchanged except in convertPrecipitation.
 */
public class ImperialUnits implements UnitConverter {

    /**
     * Shared instance; the class holds no state.
     */
    public static final UnitConverter imperial = new ImperialUnits();

    @Override
    public int convertTemperature(int value){
        return value;
    }

    @Override
    public String getTemperatureUnit(){
        return NawApplication.getAppContext().getString(R.string.units_fahrenheit);
    }

    @Override
    public int convertWindSpeed(int value){
        return value;
    }

    @Override
    public String getPrecipitationUnit(){
        return NawApplication.getAppContext().getString(R.string.units_inches);
    }

    /**
     * The result is rounded to whole inches: 12 mm gives 0.47 and becomes 0, while 13 mm gives
     * 0.51 and becomes 1.
     */
    @Override
    public int convertPrecipitation(int millimetres) {
        // 1 mm x 0.0393701 in/mm == 0.0393701 inches
        return Math.round(millimetres * 0.0393701f);

    }

    @Override
    public String getWindSpeedUnit(){
        return NawApplication.getAppContext().getString(R.string.units_mph);
    }
}
