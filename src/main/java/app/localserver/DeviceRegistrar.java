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
 * Posts one batch of session data (BVP, GSR, RESP and TEMP strings and the time since the start)
 * as form fields naming the Insert_User_Device procedure to AppState.databaseUrl. Network I/O is
 * blocking, so run it off the UI thread.
 */
public class DeviceRegistrar implements Runnable {

	 public String resp;
	 public String bvp;
	 public String gsr;
	 public String temp;
	 public String duration;

	public DeviceRegistrar(String bvp, String resp,String temp,String gsr,String duration) {
		this.bvp=bvp;
		this.gsr=gsr;
		this.temp=temp;
		this.resp=resp;
		this.duration=duration;
	}

	
	@Override
	public void run() {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("storeprocedure",
				"Insert_User_Device"));
		// String concatenation turns a null user number or session number into the text "null".
		param.add(new BasicNameValuePair("param1", "" + AppState.userNumber));
		param.add(new BasicNameValuePair("param2", "" + AppState.sessionNumber));
		param.add(new BasicNameValuePair("param3", duration));
        param.add(new BasicNameValuePair("param4", bvp));
        param.add(new BasicNameValuePair("param5", gsr));
		param.add(new BasicNameValuePair("param6", resp));
		param.add(new BasicNameValuePair("param7", temp));
        Log.i("UsbRunnable-->run", param.toString() + "UserNum"
                + AppState.userNumber + "SessionNumber"
                + AppState.sessionNumber);
		
		// With no endpoint configured nothing is sent.
		if (AppState.databaseUrl == null)
			return;
		URI uri = URI.create(AppState.databaseUrl);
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
