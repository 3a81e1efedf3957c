package app.localserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import app.state.AppState;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts this device's details as form fields naming the Insert_User_Device procedure to
 * AppState.logPath. Network I/O is blocking, so run it off the UI thread.
 */
public class DeviceRegistrar implements Runnable {

	 public String pushToken;
	 public String deviceId;
	 public String deviceModel;
	 public String osVersion;
	 public String deviceName;

	public DeviceRegistrar(String deviceId, String pushToken,String osVersion,String deviceModel,String deviceName) {
		this.deviceId=deviceId;
		this.deviceModel=deviceModel;
		this.osVersion=osVersion;
		this.pushToken=pushToken;
		this.deviceName=deviceName;
	}

	
	@Override
	public void run() {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("storeprocedure",
				"Insert_User_Device"));
		// String concatenation turns a null user number or account id into the text "null".
		param.add(new BasicNameValuePair("param1", "" + AppState.userNumber));
		param.add(new BasicNameValuePair("param2", "" + AppState.accountId));
		param.add(new BasicNameValuePair("param3", deviceName));//name
        param.add(new BasicNameValuePair("param4", deviceId));//uuid
        param.add(new BasicNameValuePair("param5", deviceModel));//model
		param.add(new BasicNameValuePair("param6", pushToken));//push
		param.add(new BasicNameValuePair("param7", osVersion));//OS
        Log.i("UsbRunnable-->run", param.toString() + "UserNum"
                + AppState.userNumber + "SessionNumber"
                + AppState.accountId);
		
		// With no endpoint configured nothing is sent.
		if (AppState.logPath == null)
			return;
		URI uri = URI.create(AppState.logPath);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(uri);
		// Any failure is printed and swallowed; the status code is not checked and the response
		// body is only logged.
		try {

			httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
			HttpResponse httpresponse = httpClient.execute(httpPost);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpresponse.getEntity().getContent()));
			String line = "";
			// Response lines are joined without separators.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			Log.i("Data", builder.toString());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

}
