/*
 * Mutable record of one user's profile, keyed by usr_num, with the measured distance and decoded
 * avatar attached. The constructor sets strings to empty and numbers to -1, so fields left
 * unfilled by a failed lookup still format and log without null checks. imagedata stays null until
 * an avatar is decoded.
 */
package com.prirono.bio2.ble;

import android.graphics.Bitmap;
import android.util.Log;

class UserDetail {
    public UserDetail(int num)
    {
        usr_num = num;
        customer_name = "";
        customer_picture = "";
        customer_gender = "";
        customer_age = -1;
        customer_ranking = -1;
        distance = -1;
    }
    public void printDetail()
    {
        Log.i("GreenHouse", "Usr_num: "+ usr_num);
        Log.i("GreenHouse", "customer_name: "+ customer_name);
        Log.i("GreenHouse", "customer_gender: "+ customer_gender);
        Log.i("GreenHouse", "customer_age: "+ customer_age);
        Log.i("GreenHouse", "customer_ranking: "+ customer_ranking);
        Log.i("GreenHouse", "distance: "+ distance);

    }
    public int usr_num;
    public String customer_name;
    public String customer_picture;
    public String customer_gender;
    public int    customer_age;
    public int    customer_ranking;
    public int   distance;
    public Bitmap imagedata = null;
}
