package app.news.feed2;

import java.io.Serializable;

/**
 * Extends Serializable, so every implementation must hold only serializable state.
 */
public interface ThemeResources extends Serializable {

  int getColorAt(int position);
   String getColorName();
   String getIconName();
   String getLabelName();
   int getLabelAt(int position);
   int getIconAt(int position);
}
