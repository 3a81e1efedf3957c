package app.state;

import app.util.DeviceUtils;

import com.prirono.bio2.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Global application state: stored settings and the shared media player.
 */
public abstract class AppState
{
  /**
   * Null until prepareMediaPlayer runs, and null again after releasePlayer(true).
   * playUrlWithListener uses it without a check, so a player must be prepared first.
   */
  public static MediaPlayer   mediaPlayer;
  public static Map extras;

  public static String    loginPageUrl;
  public static String    serverUrl;
  public static String    serverHost=
      "203.0.113.10";
  public static String    secondPageRightButtonText;
  public static String    secondPageMiddleButtonText;
  public static int       loginPageTimer;
  public static int       vrNumber;
  public static int       errorCount;
  public static int       bfaSerialNumber;
  public static String    loadPageMessage="";

  public static String    loginLogoUrl;
  public static String    pageBackgroundColor;
  public static String    buttonsColor;
  public static String    button1Text;
  public static String    button1Action;
  public static String    secondPageMiddleButtonAction;
  public static String    button2Text;
  public static String    button2Action;
  public static String    button3Text;
  public static String    bleName="";
  public static String    loginMode="";
  public static String    button3Action;
  public static String    button4Text;
  public static String    button4Action;
  public static String    button5Text;
  public static String    firstName;
  public static String    button6Text;
  public static String    button6Action;
  public static String    button5Action;
  public static String    check1Text;
  public static String    privacyPolicyUrl;
  public static String    firstPageTopButtonText;
  public static String    firstPageTopButtonAction;
  
  public static float     latitude;
  public static float     longitude;
  public static String    vrUrl;
  public static int       loginPageTimeout;
  public static String    databaseUrl="";
  public static byte[]    buffer=new byte[6];
  public static int       maxSessionLength=10000;


  public static String    serverPort="720";
  public static String email, password;
  public static String familyName;
  public static String filesUploadPageUrl;
  public static long sessionStartTime;
  /**
   * Written into bytes 12-15 of every ProtocolMessage header. It is restored by loadPreferences
   * and is 0 when never saved.
   */
  public static int  userNumber;
  /**
   * Written into bytes 16-19 of every ProtocolMessage header. savePreferences does not store it,
   * so it starts at 0.
   */
  public static int  sessionNumber;
  public static boolean autoLoadGreenhouse;
  public static boolean useChinaServer;
  public static boolean  loopEnabled;
  public static boolean  useBleReader;

  /**
   * The player is destroyed, not only reset, so any later playback needs prepareMediaPlayer again.
   */
  public static void finishActivity(Activity activity)
  {
    activity.finish();
    releasePlayer(true);
  }

  // first element of a list, or null if the object is no list or the list is empty
  public static Object firstElement(Object ob)
  {
    Object result=null;
    if (ob!=null && ob instanceof List)
    {
      List l=(List)ob;
      // An empty list and a list whose first element is null both yield null.
      if (!DeviceUtils.isNullOrEmpty(l))
      {
        result=l.get(0);
      }
    }
    return result;
  }

  // convert a floating point number into a
  // degrees, minutes, seconds string
  public static String formatCoordinate(float val)
  {
    // The cast truncates toward zero, so the sign stays on the degrees and the minutes and seconds
    // are unsigned; between -1 and 0 the sign goes before the zero degrees. Example: -12.5 gives
    // "-12 30 0.0000", -0.5 gives "-0 30 0.0000".
    int deg, min;
    float frac, sec;

    // get the degrees
    deg= (int)val;

    // the unsigned fraction left after the degrees
    frac= Math.abs(val-deg);

    // compute the minutes
    min= (int)(frac*60);

    // compute the seconds
    sec= (frac*3600)-(min*60);

    // return the computed value
    return String.format("%s%d %d %1.4f", val < 0 && deg == 0 ? "-" : "", deg, min, sec);
  }

  // create the media player
  public static void prepareMediaPlayer()
  {
    // make sure we do not already have
    // the media player initialized
    if (null!=mediaPlayer)
    {
      // clean up the media player
      releasePlayer(true);
    }

    // allocate the media player
    mediaPlayer=new MediaPlayer();

    // set the initial volume
    mediaPlayer.setVolume(1.0f, 1.0f);

    // setup the prepared event handler so we can
    // seek to the beginning and start the playback
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      // Runs when prepareAsync in playUrlWithListener finishes, so every prepared source starts
      // from position 0.
      public void onPrepared(MediaPlayer mp)
      {
        // move to the beginning
        mediaPlayer.seekTo(0);

        // start the playback
        mediaPlayer.start();
      }
    });
  }

  // load the preferences for display
  public static void loadPreferences(Context base)
  {
    // get access to the settings for this application
    SharedPreferences prefs=base.getSharedPreferences(base.getString(R.string.app_name), Context.MODE_PRIVATE);

    // fetch the stored values
    AppState.vrUrl=prefs.getString("upload_url", null);
    // Keys must match those in savePreferences. A missing key gives null, 0 or false.
    AppState.serverUrl=prefs.getString("server_url", null);
    AppState.latitude=prefs.getFloat("Latitude", 0.0f);
    AppState.longitude=prefs.getFloat("Longitude", 0.0f);
    AppState.email=prefs.getString("email", null);
    AppState.password=prefs.getString("passwd", null);
    AppState.userNumber=prefs.getInt("usr_num", 0);
    AppState.autoLoadGreenhouse=prefs.getBoolean("autoloadgreenhouse", false);
    AppState.useChinaServer=prefs.getBoolean("useChinaSrv", false);
  }

  public static boolean playUrl(Context context, String url)
  {
    return playUrlWithListener(context, url, null);
  }

  // play a url, calling the handler when playback ends
  public static boolean playUrlWithListener(Context context, String url, MediaPlayer.OnCompletionListener handler)
  {
    // reset the media player
    releasePlayer(false);

    // setup the listener for when playback is complete
    mediaPlayer.setOnCompletionListener(handler);

    // attempt to set the media player data source
    try
    {
      // releasePlayer(false) has reset the player to its idle state, the only state in which
      // setDataSource is accepted.
      mediaPlayer.setDataSource(url);
      // prepareAsync returns at once, so true only means preparation started. Playback begins in
      // the prepared listener.
      mediaPlayer.prepareAsync();
      return true;
    } catch (IOException e)
    {
      // Only IOException turns into false. Other exceptions from the player reach the caller.
      e.printStackTrace();
    }

    // failure if we make it here
    return false;
  }

  // release the media player
  public static void releasePlayer(boolean destroy)
  {
    // check if the media player has been allocated?
    if (null!=mediaPlayer)
    {
      // is it playing right now?
      if (mediaPlayer.isPlaying())
      {
        // stop playback
        mediaPlayer.stop();
      }

      // unset the completion handler
      mediaPlayer.setOnCompletionListener(null);

      // reset the media player in preparation for playing
      // the next source
      mediaPlayer.reset();

      // make sure we destroy the media player if
      // we are told to by the caller
      if (destroy)
      {
        // A released player cannot be reused, so the field is cleared and prepareMediaPlayer must
        // create a new one. The completion handler is cleared first, so the next source never
        // calls the previous caller's handler.
        mediaPlayer.release();

        // assign the released player to null
        mediaPlayer=null;
      }
    }
  }

  // save the preferences state for our application
  public static void savePreferences(Context context)
  {
    // get access to the settings for this application
    SharedPreferences prefs=context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    // commit writes synchronously and blocks the calling thread until the values are stored.
    SharedPreferences.Editor edit=prefs.edit();

    // save the values we care about storing the preferences
    edit.putString("server_url", serverUrl);
    edit.putString("upload_url", vrUrl);
    edit.putFloat("Latitude", latitude);
    edit.putFloat("Longitude", longitude);
    edit.putString("email", email);
    edit.putString("passwd", password);
    edit.putInt("usr_num", userNumber);
    edit.putBoolean("autoloadgreenhouse", autoLoadGreenhouse);
    edit.putBoolean("useChinaSrv", useChinaServer);

    // actually write the settings back out
    edit.commit();
  }
}
