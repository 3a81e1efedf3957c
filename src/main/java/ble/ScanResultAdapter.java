/*
 * Backs the scanner list by keeping one ScanResult per device name, sorted by signal strength. It
 * also keeps a cache of user records keyed by the number in names such as "BSS42". When a user is
 * not cached, findUserById starts a thread that fetches the details and avatar, adds the record to
 * the cache, and posts a refresh through BleScannerFragment.handler, so getView fills the row on a
 * later redraw. users is copy-on-write because loader threads add to it while list code iterates
 * it. Tapping a row toggles a UserDetailFragment in BleMainActivity for the user named in that
 * row.
 */
package ble;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.ble.BleMainActivity;

import app.localserver.HttpHelper;
import app.state.AppState;
import app.util.DeviceUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanResultAdapter extends BaseAdapter {
    /**
     * Holds raw ScanResult objects. A result whose device name is null never matches in
     * indexOfName, so every such result is appended rather than replaced.
     */
    public ArrayList results;
    public Context context;
    public LayoutInflater inflater;
    public List users;
    /**
     * The detail fragment currently shown, or null. The click handler uses it to decide whether a
     * tap hides or shows details.
     */
    public UserDetailFragment detailFragment = null;
    public ScanResultAdapter(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
        results = new ArrayList<ScanResult>();
        users = new CopyOnWriteArrayList<UserInfo>();
    }
    public void addResult(ScanResult result) {
        String name = result.getDevice().getName();
        int existingPosition = indexOfName(name);

        // For example, "BSS42" parses to 42. "xBSS12" becomes "x12", which fails to parse and
        // gives null, so no lookup starts.
        if(name != null && !name.isEmpty() && name.contains("BSS")){
            Integer id = parseUserId(name);
            if (id != null) {
                // The return value is ignored; the call is made only so that an uncached user
                // starts loading in the background.
                findUserById(id);
            }
        }

        if (existingPosition >= 0) {
            results.set(existingPosition, result);
        } else {
            results.add(result);
        }
        // Negating RSSI before comparing sorts the strongest signal first: -40 and -70 compare as
        // 40 and 70, so -40 comes first.
        Collections.sort(results, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult t, ScanResult t1) {
                return Integer.compare(-1 * t.getRssi(), -1 * t1.getRssi());
            }
        });
    }

    /**
     * Returns 10^((txPower - rssi) / 20). For example, txPower -59 and rssi -79 give 10.0, and
     * equal values give 1.0.
     */
    public double estimateDistance(int rssi, int txPower){
        // free-space path loss: 20 dB more for each tenfold distance
        double ratio = Math.pow(10D, (txPower - rssi) / (10D * 2));
        // This reduces algebraically to ratio: 20·log10(ratio) equals txPower - rssi, so the outer
        // exponent is the same (txPower - rssi) / 20.
        return Math.pow(10D, (txPower - (txPower - 20 * Math.log10(ratio))) / (10 * 2));
    }
    /**
     * Returns the live list, not a copy. removeOldResults clones it before iterating.
     */
    public ArrayList getResults() {
        return results;
    }
    /**
     * A linear scan that returns the first index whose device name equals name, or -1. A null name
     * logs once per entry and ends at -1.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < results.size(); i++) {
            String resultName = ((ScanResult) results.get(i)).getDevice().getName();
            if (resultName == null) {
                Log.e("GreenHouse", "Ble devie name is null");
                continue;
            }
            if (name == null) {
                Log.e("GreenHouse", "Ble devie address is null");
                continue;
            }
            if (resultName.equals(name)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Called only from loader threads because it does network I/O. Synchronizing on the adapter
     * lets those threads fetch one at a time.
     */
    public synchronized UserInfo loadUser(int userId) {
        UserInfo userInfo = new UserInfo(userId);

        Map paramsCustomerDetail = new HashMap();
        paramsCustomerDetail.put("storeprocedure", "Get_General_Details");
        paramsCustomerDetail.put("param1", String.valueOf(userId));

        // The response is parsed as a List and its first element is taken. A null there returns
        // the record with its constructor placeholders.
        Object toJSONResponse = AppState.firstElement(
                HttpHelper
                        .create()
                        .postForObject(AppState.databaseUrl, paramsCustomerDetail, List.class));
        if (toJSONResponse == null) {
            Log.e("GreenHouse", "getUserDetail returns null from server");
            return userInfo;
        }
        Map jsonResponse = (Map) toJSONResponse;
        userInfo.name = DeviceUtils.toSafeString(jsonResponse.get("customer_name"));
        userInfo.pictureUrl = DeviceUtils.toSafeString(jsonResponse.get("customer_picture"));
        userInfo.gender = DeviceUtils.toSafeString(jsonResponse.get("customer_gender"));
        userInfo.age = DeviceUtils.parseInt(jsonResponse.get("customer_age"));
        userInfo.ranking = DeviceUtils.parseInt((jsonResponse.get("customer_ranking")));

        userInfo.logInfo();
        // The avatar is optional. Any failure, including an empty pictureUrl that cannot form a
        // URL, leaves avatar null and getView shows no image. try-with-resources closes the stream
        // either way.
        try (InputStream in = new URL(userInfo.pictureUrl).openStream()) {
            userInfo.avatar = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("GreenHouse", "Failed to download usr avatar:"+e.toString());
        }

        return userInfo;
    }
    /**
     * Used by the row click handler with the name shown in the row. If two cached users share a
     * name, the first one in the list wins.
     */
    public UserInfo findUserByName(String userName){
        for (Object user : users) {
            UserInfo userInfo = (UserInfo) user;
            if (Objects.equals(userInfo.name, userName))
                return userInfo;
        }
        return null;
    }
    @Override
    public int getCount() {
        return results.size();
    }
    @Override
    public Object getItem(int position) {
        return results.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is the hash of the device address string.
        return ((ScanResult)results.get(position)).getDevice().getAddress().hashCode();
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused. A new row is inflated with no parent.
        if (view == null) view = inflater.inflate(R.layout.listitem_ble_scanresult, null);
        // The listener reads the name from the row's TextView when the row is clicked, so it acts
        // on whatever user the row is showing at that moment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txtUsrName = view.findViewById(R.id.usr_name);
                String name = txtUsrName.getText().toString();
                UserInfo userInfo = findUserByName(name);
                if(userInfo == null){
                    Log.e("GreenHouse", "Usr info clicked but can not get usr detail");
                    return;
                }
                // Tapping while details are shown removes them. If the tap is for the same user,
                // that is all; for a different user, the code goes on to show that user's details.
                if(detailFragment != null){
                    Log.i("GreenHouse", "Usr detail already showed, hide on the second click");
                    BleMainActivity.instance.getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
                    if(detailFragment.userInfo.userId == userInfo.userId ){
                        detailFragment = null;
                        return;
                    }
                }
                detailFragment = new UserDetailFragment();
                detailFragment.userInfo = userInfo;
                // Added to the back stack, so Back also removes it.
                BleMainActivity.instance
                        .getSupportFragmentManager().beginTransaction()
                        .replace(R.id.user_detail_fragment_container, detailFragment, "findThisFragment")
                        .addToBackStack(null)
                        .commit();
            }
        });
        ScanResult result = (ScanResult)results.get(position);
        String name = result.getDevice().getName();
        TextView txtUsrName = (TextView) view.findViewById(R.id.usr_name);
        TextView txtUsrDetail = (TextView) view.findViewById(R.id.usr_detail);
        ImageView usrAvatar = (ImageView) view.findViewById(R.id.usr_avatar);
        // Recycled rows are cleared first so that the early returns below never leave the previous
        // row's user visible.
        txtUsrName.setText("");
        txtUsrDetail.setText("");
        usrAvatar.setImageDrawable(null);

        // Devices that are unrecognised or still loading get the row back empty.
        if(name == null || name.isEmpty()){
            return view;
        }
        if(!name.contains("BSS")){
            Log.e("GreenHouse", "BLE devie not as expected:"+name);
            return view;
        }
        Integer id = parseUserId(name);
        if(id == null){
            Log.e("GreenHouse", "BLE devie not as expected:"+name);
            return view;
        }
        UserInfo userInfo = findUserById(id);
        if(userInfo == null){
            return view;
        }
        // ScanResult.getTxPower exists only from API 26. On older versions distance keeps its last
        // value, -1 at first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            userInfo.distance = (int) estimateDistance(result.getRssi(), result.getTxPower());
        }
        if(userInfo.avatar != null) {
            // Scaled to 150×150 px, without filtering, on every bind.
            Bitmap avtarResized = Bitmap.createScaledBitmap(userInfo.avatar, 150, 150, false);
            usrAvatar.setImageBitmap(avtarResized);
        }
        txtUsrName.setText(userInfo.name);
        // %S upper-cases the gender and %02d pads to two digits. For example, "m", 7, 3, 10 gives
        // "M 07 R03 10".
        txtUsrDetail.setText(String.format("%S %02d R%02d %d", userInfo.gender, userInfo.age, userInfo.ranking, userInfo.distance));
        return view;
    }

    /**
     * Returns the cached user, or starts a loader thread and returns null. A caller seeing null
     * should expect a refresh once the load finishes.
     */
    public UserInfo findUserById(int id){
        for (Object user : users) {
            UserInfo userInfo = (UserInfo) user;
            if (userInfo.userId == id)
                return userInfo;
        }

        // Not cached yet: load the user in the background and refresh the list afterwards
        Thread loadUserThread = new Thread (
                new Runnable() {
                    // withUserId stores the id and returns this same runnable, so it can be passed
                    // to the Thread constructor in one expression.
                    public int userId;
                    public Runnable withUserId (int id){
                        userId = id;
                        return this;
                    }
                    public void run() {
                        UserInfo userInfo = loadUser(userId);
                        // Once the cache holds more than 1000 users, it is emptied completely
                        // before the add. Users seen later are then fetched again.
                        if(getUsers(ScanResultAdapter.this).size() > 1000){
                            getUsers(ScanResultAdapter.this).clear();
                        }
                        getUsers(ScanResultAdapter.this).add(userInfo);
                        // notifyDataSetChanged must run on the main thread, so it is posted to the
                        // scanner's handler. This needs BleScannerFragment.onCreate to have run.
                        BleScannerFragment.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ScanResultAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                }.withUserId(id)
        );

        loadUserThread.start();
        return null;
    }

    public void removeResult(ScanResult result) {
        results.remove(result);
        notifyDataSetChanged();
    }

    public static List getUsers(ScanResultAdapter adapter) { return adapter.users; }

    /**
     * Every "BSS" is removed before parsing, so "BSS0042" gives 42 and a bare "BSS" gives null.
     */
    private static Integer parseUserId(String name) {
        try {
            return Integer.valueOf(name.replace("BSS", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
