/*
 * Posts form fields to AppState.serverUrl as a background task. Only the first list passed in is
 * used. upLoad encodes it as UTF-8 form data and sends it, then reads the response body into a
 * string that goes no further. It prints any exception and shuts down the client's connection
 * manager in finally.
 */
package com.prirono.bio2.network;

import android.os.AsyncTask;

import app.state.AppState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadDataTask extends AsyncTask<List<BasicNameValuePair>, Void, Void> {

	@Override
	protected Void doInBackground(List<BasicNameValuePair>... params) {
		upLoad(params[0]);
		return null;
	}

	public void upLoad(List<BasicNameValuePair> values) {
		// serverUrl is parsed before the try, so a malformed or null value throws out of upLoad
		// instead of being caught.
		URI url = URI.create(AppState.serverUrl);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		try {

			httpPost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
			response = httpClient.execute(httpPost);
			StringBuilder builder = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));
			String line = "";
			while ((line = br.readLine()) != null)
				builder.append(line);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}
}
