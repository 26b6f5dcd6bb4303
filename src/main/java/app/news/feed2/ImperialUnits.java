package app.news.feed2;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

/**
 * Values pass through unchanged except in getLabelAt.
 */
public class ImperialUnits implements ThemeResources {

    public static final ThemeResources imperial = new ImperialUnits();

    @Override
    public int getIconAt(int value){
        return value;
    }

    @Override
    public String getIconName(){
        return NawApplication.getAppContext().getString(R.string.units_fahrenheit);
    }

    @Override
    public int getColorAt(int value){
        return value;
    }

    @Override
    public String getColorName(){
        return NawApplication.getAppContext().getString(R.string.units_inches);
    }

    /**
     * Example: 254 * 0.0393701 = 10.0000054, which rounds to 10.
     */
    @Override
    public int getLabelAt(int microns) {
        // 1 mm x 0.0393701 in/mm == 0.0393701 inches
        int value = Math.round(microns * 0.0393701f);
        return value;

    }

    @Override
    public String getLabelName(){
        return NawApplication.getAppContext().getString(R.string.units_mph);
    }
}
