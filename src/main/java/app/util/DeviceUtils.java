/*
 * Static helpers with no shared state that read device and app details through Context system
 * services, the JVM or a shell command, plus small string, list and byte conversions. Several of
 * them return a fallback value when a lookup fails or finds nothing: an empty string, null, 50 or
 * "Unknown".
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class DeviceUtils {

    public static boolean isNullOrEmpty(List data) {
        if (data == null) return true;
        return data.isEmpty();
    }

    public static float getBatteryPercent(Context context) {
        Intent batteryStatus;
        // Registering a null receiver only returns the last sticky battery broadcast. From API 33
        // the variant that takes the not-exported flag is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra gives a neutral 50. Otherwise, for example, level 3 and scale 4 give
        // 0.75 × 100 = 75.0.
        if (level == -1 || scale == -1) return 50.0f;
        return ((float) level / (float) scale) * 100.0f;
    }

    public static String getAppVersionName(Context context) {
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        // Null when the package lookup throws NameNotFoundException.
        return versionName;
    }

    public static String getDisplayLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getDisplayLanguage();
    }

    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            // Walks the interfaces and their addresses in enumeration order and returns the first
            // non-loopback address of the requested family. It returns "" when none is found or
            // any exception is thrown.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addresses) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only changes IPv6 hex digits and zone names; IPv4 dotted
                        // text is unchanged.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                // strip the IPv6 zone suffix
                                int delim = sAddr.indexOf('%');
                                // For example, "fe80::1%wlan0" becomes "FE80::1%WLAN0" and then
                                // "FE80::1".
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
        return "";
    }

    public static void toggleSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with toggle flips the keyboard: it is shown if hidden and hidden if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the method reports not
        // connected.
        return (info != null && info.isConnected());
    }

    public static String toSafeString(Object object) {
        if (object == null) return "";
        try {
            return object.toString();
        } catch (Exception e) {
            Log.e("GreenHouse", e.toString());
            return "";
        }
    }

    public static int parseInt(Object object) {
        // Null gives -2 and blank text gives 0. Otherwise Integer.valueOf parses the trimmed text,
        // so " 42 " gives 42 and "4x" throws NumberFormatException.
        if (object == null) return -2;
        String str = object.toString().trim();
        if (str.length() < 1) return 0;
        return Integer.valueOf(str);
    }

    public static boolean isValidEmail(String target) {
        return target.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    public static String toHexString(byte[] data) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two upper-case hex digits and a space, with negatives unsigned: {0x0A,
        // -1} gives "0A FF ".
        for (byte b : data) s.append(String.format("%02X ", b));
        return s.toString();
    }

    public static String getSystemProperty(String propName) {
        String line = null;
        BufferedReader input = null;
        try {
    		// Runs the getprop shell command and keeps only the first line of its output.
    		Process p = Runtime.getRuntime().exec("getprop " + propName);
    		input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
    		line = input.readLine();
    		input.close();
        } catch (IOException ex) {
            Log.e("TEst", "Unable to read sysprop " + propName, ex);
    		return null;
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("TEst", "Exception while closing InputStream", e);
                }
        }
        // An empty or missing line yields "Unknown", while an IOException above already returned
        // null.
        return TextUtils.isEmpty(line) ? "Unknown" : line;
    }

    public static void openUrl(Context context, String url) {
        // Implicit view intent: the system picks the handling app from the parsed URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

}
