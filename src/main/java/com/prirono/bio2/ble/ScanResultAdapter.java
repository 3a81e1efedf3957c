/*
 * Shows one row for each nearby BLE device whose advertised name is "BSS" followed by a user
 * number, filled with that user's profile from a remote database. Scan results arrive through add,
 * which replaces or appends an entry by device name, prefetches the user's profile and keeps the
 * list sorted strongest signal first. Profiles live in a thread-safe cache. A miss in getUsrDetail
 * returns null at once and starts a background thread. That thread queries the server, downloads
 * the avatar, stores the result and posts notifyDataSetChanged through ScannerFragment.handler, so
 * getView redraws the row. Tapping a row toggles a UserFragment for that user.
 */
package com.prirono.bio2.ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirono.bio2.R;
import app.state.AppState;
import app.localserver.HttpHelper;
import app.util.DeviceUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ScanResultAdapter extends BaseAdapter {
    /**
     * Scan results kept sorted by descending RSSI. getItems hands out this same list, so after
     * removeAll swaps in a new list, earlier callers still hold the old one.
     */
    private ArrayList<ScanResult> mArrayList;
    /**
     * Written from background fetch threads and read from the list-drawing code. That is why it is
     * a copy-on-write list, whose iterators never throw on concurrent changes.
     */
    private List<UserDetail> mUsrInfoList;
    /**
     * The detail fragment currently shown, or null. The click handler uses it to hide the detail
     * again on a second tap.
     */
    UserFragment m_usrFrag = null;
    private Context mContext;
    private LayoutInflater mInflater;

    ScanResultAdapter(Context context, LayoutInflater layoutInflater) {
        mContext = context;
        mInflater = layoutInflater;
        mArrayList = new ArrayList<ScanResult>();
        mUsrInfoList = new CopyOnWriteArrayList<UserDetail>();
    }

    /**
     * Despite the parameter name, deltaNanos is an elapsedRealtimeNanos timestamp such as
     * ScanResult.getTimestampNanos. The age is the current time minus that value, truncated to
     * whole seconds, then to minutes, then to hours. For example, 150 s gives 2 minutes and the
     * minutes_ago text, and 3700 s gives 61 minutes and so 1 hour with hour_ago. Anything under 5
     * s gives just_now.
     */
    public static String getTimeSinceString(Context c, long deltaNanos) {
        String lastSeen = c.getResources().getString(R.string.last_seen)+" ";
        long diff = SystemClock.elapsedRealtimeNanos() - deltaNanos;
        long seconds = TimeUnit.SECONDS.convert(diff, TimeUnit.NANOSECONDS);
        if (seconds < 5) {
            lastSeen += c.getResources().getString(R.string.just_now);
        } else if (seconds < 60) {
            lastSeen += seconds + " "+c.getResources().getString(R.string.seconds_ago);
        } else {
            long minutes = TimeUnit.MINUTES.convert(seconds, TimeUnit.SECONDS);
            if (minutes < 60) {
                if(minutes==1)
                    lastSeen += minutes + " "+c.getResources().getString(R.string.minute_ago);
                else
                    lastSeen += minutes + " "+c.getResources().getString(R.string.minutes_ago);
            } else {
                long hours = TimeUnit.HOURS.convert(minutes, TimeUnit.MINUTES);
                if(hours==1)
                    lastSeen += hours + " "+c.getResources().getString(R.string.hour_ago);
                else
                    lastSeen += hours + " "+c.getResources().getString(R.string.hours_ago);
            }
        }
        return lastSeen;
    }

    public ArrayList<ScanResult> getItems() {
        return (ArrayList<ScanResult>) mArrayList;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the hash of the device's address string, so two devices whose address
        // strings hash alike share an id.
        return mArrayList.get(position).getDevice().getAddress().hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.listitem_ble_scanresult, null);
        }
        // A fresh listener is attached on every bind. It looks the user up by the name text shown
        // in the tapped row, so a blank row, or one whose profile has not arrived, finds no user
        // and only logs.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String usr_name = ((TextView)view.findViewById(R.id.usr_name)).getText().toString();
                UserDetail usr = getUsrByName(usr_name);
                if(usr == null)
                {
                    Log.e("GreenHouse", "Usr info clicked but can not get usr detail");
                    return;
                }
                // User pick one usr info to show detail
                if(m_usrFrag != null) {
                    Log.i("GreenHouse", "Usr detail already showed, hide on the second click");
                    // Any open detail fragment is removed first. If the tapped user has the same
                    // usr_num, the handler stops here, so a second tap hides the detail. Tapping a
                    // different user goes on to show the new one.
                    BleMainActivity.instance.getSupportFragmentManager().beginTransaction().remove(m_usrFrag).commit();
                    if( m_usrFrag.m_currentUsr.usr_num == usr.usr_num)
                    {
                        m_usrFrag = null;
                        return;
                    }
                }
                m_usrFrag = new UserFragment();
                m_usrFrag.m_currentUsr = usr;
                // Replaces whatever is in the detail container and adds the transaction to the
                // back stack. Back therefore also removes the fragment, while m_usrFrag still
                // points at it.
                BleMainActivity.instance.getSupportFragmentManager().beginTransaction().replace(R.id.user_detail_fragment_container, m_usrFrag, "findThisFragment").addToBackStack(null).commit();

            }
        });
        ScanResult scanResult = mArrayList.get(position);
        String deviceName = scanResult.getDevice().getName();
        TextView usr_name = (TextView)view.findViewById(R.id.usr_name);
        TextView usr_detail = (TextView)view.findViewById(R.id.usr_detail);
        ImageView usr_image = (ImageView)view.findViewById(R.id.usr_avatar);
        // Cleared first because the view may be recycled from another device's row. Every early
        // return below leaves the row blank.
        usr_name.setText("");
        usr_detail.setText("");
        usr_image.setImageDrawable(null);
        // Rows for unnamed devices, names without "BSS", or names whose rest is not a number are
        // returned empty.
        if (deviceName != null && deviceName.isEmpty() == false) {
            if(deviceName.contains("BSS") == false)
            {
                Log.e("GreenHouse", "BLE devie not as expected:" + deviceName);
                return view;
            }
            int usr_num;
            try {
                // replace drops every "BSS" occurrence, so "BSS42" gives 42. "xBSS42" leaves "x42"
                // and lands in the catch.
                usr_num = Integer.valueOf(deviceName.replace("BSS", ""));
            } catch (NumberFormatException e) {
                Log.e("GreenHouse", "BLE devie name has no valid usr number:" + deviceName);
                return view;
            }
            // Null means the profile is not cached yet and a fetch has just started. The row stays
            // blank until that fetch posts a refresh.
            UserDetail usr = getUsrDetail(usr_num);
            if(usr == null) {
                return view;
            }
            // ScanResult.getTxPower exists only from API 26. On older devices distance keeps its
            // previous value, which starts at -1.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                usr.distance = (int) getDistance(scanResult.getRssi(), scanResult.getTxPower());
            if(usr.imagedata != null)
            usr_image.setImageBitmap(Bitmap.createScaledBitmap(usr.imagedata, 150, 150, false));
            usr_name.setText(usr.customer_name);
            // %S upper-cases the gender and %02d pads to two digits. Gender "f", age 7, ranking 3
            // and distance 12 print as "F 07 R03 12", and unset values print as -1.
            usr_detail.setText(String.format("%S %02d R%02d %d", usr.customer_gender, usr.customer_age, usr.customer_ranking, usr.distance));
        }

        return view;
    }
    /**
     * Computes ratio = 10^((txPower - rssi) / 20). The exponent on the next line reduces to
     * 20*log10(ratio)/20, so the result equals ratio. For example, txPower -59 and rssi -79 give a
     * 20 dB gap, ratio 10 and a result of 10.
     */
    double getDistance(int rssi, int txPower) {
        // Free-space path loss: 20 dB more for each tenfold distance
        double ratio = Math.pow(10d, (txPower - rssi) / 20d);
        double tx = txPower;
        return Math.pow(10d, (tx - (tx - 20 * Math.log10(ratio))) / 20d);
    }
    /**
     * Linear search by advertised name, not by address. Entries with no name are skipped, and a
     * null name argument matches nothing, giving -1.
     */
    private int getPosition(String name) {
        for (int i = 0; i < mArrayList.size(); i++) {
            String deviceName = mArrayList.get(i).getDevice().getName();
            if(deviceName == null)
            {
                Log.e("GreenHouse", "Ble devie name is null");
                continue;
            }
            if(name == null)
            {
                Log.e("GreenHouse", "Ble devie address is null");
                continue;
            }
            if ( deviceName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    void add(ScanResult result) {
        // Because matching is by name, a new result for a known name replaces the old entry, and a
        // device with no name is appended every time.
        int existingPosition = getPosition(result.getDevice().getName());
        String deviceName = result.getDevice().getName();
        if (deviceName != null && !deviceName.isEmpty()) {
            try {
                // Only warms the cache: the return value is discarded, and a miss starts the
                // background fetch so the profile may be ready by the time getView runs.
                getUsrDetail(Integer.valueOf(deviceName.replace("BSS", "")));
            } catch (NumberFormatException e) {
                Log.e("GreenHouse", "BLE devie name has no valid usr number:" + deviceName);
            }
        }
        if (existingPosition >= 0) {
            mArrayList.set(existingPosition, result);
        } else {
            mArrayList.add(result);
        }
        // Sorts by negated RSSI so stronger signals come first. -50 dBm compares as 50 and -80 as
        // 80, placing -50 above -80. add itself does not notify the list; the scan callbacks in
        // ScannerFragment do that after calling it.
        Collections.sort(mArrayList, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult scanResult1, ScanResult scanResult2) {
                return Integer.compare(scanResult1.getRssi() * -1, scanResult2.getRssi() * -1);
            }
        });
    }

    /**
     * Matches on customer_name, so two users with the same name resolve to whichever was cached
     * first.
     */
    UserDetail getUsrByName(String name)
    {
        for(UserDetail usr: mUsrInfoList)
        {
            if(usr.customer_name.equals(name))
                return usr;
        }
        return null;
    }

    /**
     * Returns the cached profile, or null. Each miss starts a new thread, so the same number seen
     * again before its fetch finishes starts another fetch. getUserDetailFromServer is
     * synchronized, so those fetches run one at a time.
     */
    UserDetail getUsrDetail(int usr_num)
    {
        for(UserDetail usr: mUsrInfoList)
        {
            if(usr.usr_num == usr_num)
                return usr;
        }
        // Fetch it from the server in the background
        (new Thread((new Runnable(){
            int m_usr_num;
            // Hands usr_num to the anonymous Runnable and returns the Runnable itself, so the call
            // chains straight into the Thread constructor.
            public Runnable init(int usr_num) {
                m_usr_num = usr_num;
                return this;
            }
            @Override
            public void run(){
                // Network access must stay off the main thread
                UserDetail usr = getUserDetailFromServer(m_usr_num);
                // Bound the cache size
                if(mUsrInfoList.size() > 1000)
                    mUsrInfoList.clear();
                // Once the cache holds more than 1000 entries, the next stored profile leaves a
                // cache of one. A profile is stored even when the server returned no row, so that
                // number is not fetched again while it stays cached.
                mUsrInfoList.add(usr);
                // Request list view refresh
                ScannerFragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the looper of ScannerFragment.handler, which ScannerFragment
                        // creates in its onCreate, not on the fetch thread.
                        notifyDataSetChanged();
                    }
                });
            }
        }).init(usr_num))).start();
        return null;
    }

    /**
     * Calls the server procedure Get_General_Details with the user number as param1 and takes the
     * first row of the returned list. It runs on the fetch threads and is synchronized on the
     * adapter, so concurrent fetches wait for each other.
     */
    public synchronized UserDetail getUserDetailFromServer(int usr_num) {
        UserDetail usr = new UserDetail(usr_num);
        Map<String, String> param = new HashMap<>();
        param.put("storeprocedure", "Get_General_Details");
        param.put("param1", String.valueOf(usr_num));
        Map row_1 = (Map) AppState.firstElement(HttpHelper.create().postForObject(AppState.databaseUrl, param, List.class));
        // With no row, the caller still gets and caches a UserDetail holding the constructor
        // defaults: an empty name, and -1 for age and ranking.
        if(row_1 == null)
        {
            Log.e("GreenHouse", "getUserDetail returns null from server");
            return usr;
        }
        usr.customer_name = DeviceUtils.toSafeString(row_1.get("customer_name"));
        usr.customer_picture = DeviceUtils.toSafeString(row_1.get("customer_picture"));
        usr.customer_gender = DeviceUtils.toSafeString(row_1.get("customer_gender"));
        usr.customer_age = DeviceUtils.parseInt(row_1.get("customer_age"));
        usr.customer_ranking = DeviceUtils.parseInt(row_1.get("customer_ranking"));
        usr.printDetail();
        // Get pic
        // Any failure here (empty or bad customer_picture, network error) is logged and leaves
        // imagedata null, which getView skips.
        try (InputStream in = new URL(usr.customer_picture).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            usr.imagedata = bitmap;
        } catch (Exception e) {
            Log.e("GreenHouse", "Failed to download usr avatar:" + e.toString());
        }

        return usr;
    }

    public void clear() {
        // Unlike remove and removeAll, this does not notify the list, so the caller must call
        // notifyDataSetChanged itself.
        mArrayList.clear();
    }

    void remove(ScanResult result) {
        // Notifies at once, so removing several stale results in a loop triggers one refresh for
        // each.
        mArrayList.remove(result);
        notifyDataSetChanged();
    }
    void removeAll() {
        mArrayList = new ArrayList<ScanResult>();
        notifyDataSetChanged();
    }
}
