package app.news.feed2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.weather.ui.DialogWebView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinkOpener
{
   public static final Logger log = LoggerFactory.getLogger( LinkOpener.class );

   /**
    * Remembers the link as the last clicked article and loads it either in the built in
    * browser or in an external browser through an Intent.
    */
   public static void openLink( Context context, String link )
   {
      log.debug( "Loading [" + link + "]" );
      final SettingsManager settings = new SettingsManager( context );
      if ( link == null )
      {
         // A null link is recorded as marker text rather than removing the key, and opens no
         // external browser.
         settings.prefs.edit().putString( "lastArticleLink", "LINK WAS NULL" ).apply();
      }
      else
         settings.prefs.edit().putString( "lastArticleLink", link ).apply();

      // When the setting is absent it defaults to false, so the link opens in an external browser.
      if ( settings.prefs.getBoolean( "useBuiltIn", false ) )
         new DialogWebView( context ).loadUrl( link );
      else if ( link != null )
         context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ) );
   }

   public static void shareText( Context context, String subject, String body, String chooseTitle )
   {
      Intent intent = new Intent( Intent.ACTION_SEND );
      intent.setType( "text/plain" );

      intent.putExtra( Intent.EXTRA_SUBJECT, subject );
      intent.putExtra( Intent.EXTRA_TEXT, body );
      context.startActivity( Intent.createChooser( intent, chooseTitle ) );
   }


   /**
    * CAREFUL. Make sure this context has access to resources.
    */
   public static String readRawResource ( Context context , int id )
   {
      StringBuilder builder = new StringBuilder();

      BufferedReader in = null;
      try
      {
         in = new BufferedReader(new InputStreamReader(context.getResources().
             openRawResource(id)));
         String line;
         while ((line = in.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
         }
         return builder.toString();
      }
      catch (IOException e)
      {
         return "";
      }
      finally
      {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
   }
}
