/*
 * Builds a plain-text diagnostic report of the device, purchase state and refresh settings, plus
 * the last update failure reason and last opened article link when stored, signed with an MD5
 * code. A separate helper returns the active network from the connectivity service.
 */
package app.news.feed2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.news.core.AppComponent;
import com.evrifen.naw.view.android.NawApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo
{
   public static final Logger log = LoggerFactory.getLogger( DeviceInfo.class );

   /**
    * Joins the lines with "\n" and appends a SIGNED header and a CODE line. The CODE is the MD5 of
    * the joined lines followed by a fixed suffix, so anyone holding the suffix can check them.
    */
   public static String buildDebugReport( AppComponent config )
   {
      List<String> lines = new ArrayList<>();
      lines.add( "--- DEVICE INFO ---" );
      lines.add( "BRAND = " + Build.BRAND );
      lines.add( "MANUFACTURER = " + Build.MANUFACTURER );
      lines.add( "MODEL = " + Build.MODEL );
      lines.add( "SDK_INT = " + Build.VERSION.SDK_INT );
      // BASE_OS exists only from API level 23, so older devices leave this line out of the report.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      lines.add( "BASE_OS = " + Build.VERSION.BASE_OS );
      lines.add( "CODENAME = " + Build.VERSION.CODENAME );
      lines.add( "RELEASE = " + Build.VERSION.RELEASE );
      lines.add( "BUILD TIME = " + Build.TIME );
      lines.add( "TYPE = " + Build.TYPE );
      lines.add( "PAID = " + NawApplication.hasPurchase() );

      lines.add( "--- CONNECTION INFO ---" );
      // The config passed in must be a SettingsManager, or this cast throws.
      SettingsManager settings = (SettingsManager) config;
      lines.add( "ROAMING = " + settings.isUpdateWhenRoaming() );
      lines.add( "WIFI ONLY = " + settings.isUpdateWiFiOnly() );
      // The setting is converted from minutes to milliseconds: a value of 15 prints INTERVAL =
      // 900000.
      lines.add( "INTERVAL = " + settings.getRefreshInterval() * 60 * 1000L );
      lines.add( "AUTO REFRESH = " + settings.isAutoRefreshEnabled() );
      lines.add( "CURRENT TIME = " + System.currentTimeMillis() );
      lines.add( "LAST REFRESHED = " + settings.getLastRefreshMs() );
      // Both keys are optional; a missing key leaves out its line, and the link section appears
      // only when an article link has been stored.
      String reason = settings.prefs.getString( "reasonUpdateFailed", null );

      if ( reason != null )
         lines.add( "FAILED UPDATE BECAUSE = " + reason );

      String link = settings.prefs.getString( "lastArticleLink", null );
      if ( link != null )
      {
         lines.add( "--- POSSIBLE BAD LINK INFO ---" );
         lines.add( "LAST ARTICLE CLICKED = [" + link + "]" );
      }

      // The signed text is exactly these lines joined by single newlines, with no trailing
      // newline.
      String body = StringUtils.join( lines, "\n" );
      String code;
      try
      {
         String encodedBody =  body+"NEWS_AND_WEATHER";
         code = NawApplication.md5Hex( encodedBody );
      }
      catch (NoSuchAlgorithmException e)
      {
         // If hashing fails, the CODE line carries the exception message in brackets instead of a
         // hash, so the report is still returned.
         code = "[" + e.getMessage() + "]";
      }
      catch (UnsupportedEncodingException e)
      {
         code = "[" + e.getMessage() + "]";
      }

      // The SIGNED header and CODE line are added after hashing and are not themselves covered by
      // the code.
      body +=  "\n--- SIGNED ---\nCODE = " + code;

      return body;
   }

   public static NetworkInfo getActiveNetwork( Context context )
   {

      final ConnectivityManager cm          = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
      // Null when no network is active; callers must handle it.
      final NetworkInfo         activeNet   = cm.getActiveNetworkInfo();
      if ( activeNet == null )
         log.warn( "NetworkInfo is null" );
      return activeNet;
   }
}
