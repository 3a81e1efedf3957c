/*
 * Sends a session summary to the database URL on a worker thread. run builds the form fields and
 * logs them, and it skips the request when AppState.databaseUrl is null. Otherwise it posts the
 * fields UTF-8 encoded, logs the response body, and shuts down the client in finally.
 */
package com.prirono.bio2.network;

import android.util.Log;

import app.state.AppState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts one session's summary strings to AppState.databaseUrl as form fields naming a stored
 * procedure and its positional parameters.
 */
public class UploadRunnable implements Runnable {

	/**
	 * The order here differs from the constructor's: it takes BVP, RESP, TEMP, GSR, while run
	 * sends bvp, gsr, resp, temp as param4 to param7.
	 */
	String bvp;
	String gsr;
	String temp;
	String resp;
	String duration;

	public UploadRunnable(String BVP_Data, String RESP_Data, String TEMP_Data,
			String GSR_Data, String duration) {
		this.bvp = BVP_Data;
		this.gsr= GSR_Data;
		this.temp= TEMP_Data;
		this.resp= RESP_Data;
		this.duration= duration;
		
	}

	@Override
	public void run() {

		// send the session data to the server
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("storeprocedure",
				"Insert_User_Device"));
		// User and session numbers are read when run executes, not when the runnable was created,
		// so they reflect AppState at that moment.
		nameValuePairs.add(new BasicNameValuePair("param1", AppState.userNumber + ""));
		nameValuePairs.add(new BasicNameValuePair("param2", AppState.sessionNumber + ""));
		nameValuePairs.add(new BasicNameValuePair("param3", duration));
		nameValuePairs.add(new BasicNameValuePair("param4", bvp));

		nameValuePairs.add(new BasicNameValuePair("param5", gsr));
		nameValuePairs.add(new BasicNameValuePair("param6", resp));
		nameValuePairs.add(new BasicNameValuePair("param7", temp));
		

		Log.i("UsbRunnable-->run", nameValuePairs.toString()+"UserNum"+AppState.userNumber+"SessionNumber"+AppState.sessionNumber);

		// With no URL the fields are only logged and nothing is sent.
		if (AppState.databaseUrl == null)
			return;

		URI url = URI.create(AppState.databaseUrl);

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(url);

		HttpResponse response;

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
			response = httpClient.execute(httpPost);

			StringBuilder builder = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));
			String line = "";
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			Log.i("Data", builder.toString());

		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller gets no sign that the upload
			// failed.
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
