/*
 * Holds one user's details from the server, plus an avatar bitmap and an estimated distance that
 * the list adapter fills in. The constructor sets the text fields to empty strings and the numbers
 * to -1, so a failed load leaves these placeholders in place.
 */
package ble;

import android.graphics.Bitmap;
import android.util.Log;

public class UserInfo {
    public UserInfo(int id){
        userId = id;
        name = "";
        pictureUrl = "";
        gender="";
        age = -1;
        ranking = -1;
        distance = -1;
    }

    public void logInfo(){
        Log.i("GreenHouse", "Usr_num: "+userId);
        Log.i("GreenHouse", "customer_name: "+name);
        Log.i("GreenHouse", "customer_gender: "+gender);
        Log.i("GreenHouse", "customer_age: "+age);
        Log.i("GreenHouse", "customer_ranking: "+ranking);
        Log.i("GreenHouse", "distance: "+distance);
    }

    public int userId;
    public String name;
    public String gender;
    public int age;
    public int ranking;
    public int distance;
    public String pictureUrl;
    public Bitmap avatar = null;
}
