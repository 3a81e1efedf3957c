/*
 * Wraps one OkHttpClient and a Jackson ObjectMapper to send form POSTs and multipart uploads and
 * to turn JSON replies into objects. postForObject and postForTable build the same key=value body
 * and share the same request and status handling. They differ in how they read the JSON: the first
 * unwraps an optional "Table" array and maps it with the mapper, and the second merges three table
 * arrays into a list of JSONObject rows. The POST and upload methods run synchronously and report
 * network, status or parse failures as null or false.
 */
package app.localserver;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
    public static final String TAG = "HttpHelper";
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public ObjectMapper mapper;
    public OkHttpClient client;

    /**
     * Writes each outgoing request body into a throwaway buffer and then sends the request
     * unchanged, so nothing is logged or altered. As a network interceptor it runs for each
     * network attempt, so a file body is read once here and again when it is sent.
     */
    public static class BodyLoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // the request body is read into a buffer and discarded
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                buffer.readUtf8();
                buffer.clear();
            }
            return chain.proceed(request);
        }
    }

    /**
     * The interceptor applies to every call made by this client, and the protocol list pins the
     * connection to HTTP/1.1.
     */
    public HttpHelper() {
        client = new OkHttpClient();
        client.networkInterceptors().add(new BodyLoggingInterceptor());
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        mapper = new ObjectMapper();
    }

    public static HttpHelper create() {
        return new HttpHelper();
    }

    /**
     * params must hold at least one entry, because an empty map makes deleteCharAt(-1) throw
     * before any request is sent. Keys and values are joined as given, in the map's iteration
     * order and without URL encoding; for example, {a=1, b=x y} gives the body "a=1&b=x y".
     */
    public Object postForObject(final String cmdUrl, final Map<String, String> params, final Class retObjectType) {
        if (cmdUrl == null)
            return null;

        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey())
                    .append('=')
                    .append(entry.getValue())
                    .append('&');
        }
        // delete last '&'
        builder.deleteCharAt(builder.length() - 1);
        RequestBody body = RequestBody.create(FORM_MEDIA_TYPE, builder.toString());

        // FORCE_NETWORK skips any response cache, so each call reaches the server.
        Request request = new Request.Builder()
                .url(cmdUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();

        Response response;
        String str;
        try {
            response = client.newCall(request).execute();
            // A non-2xx status closes the body to free the connection and returns null.
            if (!isSuccessful(response)) {
                Log.d("OKHTTP", "Request failed");
                response.body().close();
                return null;
            }

            str = response.body().string();
            Log.d("OKHTTP", "Response " + str);
            if (TextUtils.isEmpty(str))// skip empty str
                return null;

        } catch (Exception e) {
            Log.e(TAG, "Unable to do POST request", e);
            return null;
        }

        // For a reply such as {"Table":[{"id":1}]}, the mapper gets [{"id":1}]. A top-level array,
        // or an object without "Table", makes this block throw, and in that case str is mapped
        // unchanged.
        try {
            // use the "Table" array when the response has one
            JSONObject jsonObject =new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("Table");
            str = jsonArray.toString();

        }catch (Exception e){
            // keep the response as it is
        }

        try {
            // retObjectType sets the result type; JSON that does not fit that class is logged and
            // yields null.
            return mapper.readValue(str, retObjectType);
        } catch (Exception e) {
            Log.e(TAG, "Unable to do POST request", e);
            return null;
        }
    }
    public Object postForTable(final String cmdUrl, final Map<String, String> params, final Class retObjectType) {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey())
                    .append('=')
                    .append(entry.getValue())
                    .append('&');
        }
        // delete last '&'
        builder.deleteCharAt(builder.length() - 1);
        RequestBody body = RequestBody.create(FORM_MEDIA_TYPE, builder.toString());

        Request request = new Request.Builder()
                .url(cmdUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();

        Response response;
        String str;
        try {
            response = client.newCall(request).execute();
            if (!isSuccessful(response)) {
                Log.d("OKHTTP", "Request failed");
                response.body().close();
                return null;
            }

            str = response.body().string();
            Log.d("OKHTTP", "Response " + str);
            if (TextUtils.isEmpty(str))// skip empty str
                return null;

        } catch (Exception e) {
            Log.e(TAG, "Unable to do POST request", e);
            return null;
        }

        // All three arrays must exist. If "Table1" or "Table2" is missing, the JSONException is
        // caught and null is returned, and any rows already collected are dropped. With 2 rows in
        // Table, 1 in Table1 and none in Table2, the list holds 3 JSONObjects in that order.
        try {
            List<JSONObject> output = new ArrayList<JSONObject>();
            JSONObject jsonObject =new JSONObject(str);
            JSONArray jsonArray1 = jsonObject.getJSONArray("Table");

            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject objSub = jsonArray1.getJSONObject(i);
                output.add(objSub);
            }
            JSONArray jsonArray2 = jsonObject.getJSONArray("Table1");

            for (int i = 0; i < jsonArray2.length(); i++) {
                JSONObject objSub = jsonArray2.getJSONObject(i);
                output.add(objSub);
            }
            JSONArray jsonArray3 = jsonObject.getJSONArray("Table2");

            for (int i = 0; i < jsonArray3.length(); i++) {
                JSONObject objSub = jsonArray3.getJSONObject(i);
                output.add(objSub);
            }
            return output;
        }catch (Exception e){
            Log.e(TAG, "Unable to do POST request", e);
        }

        return null;
    }

    /**
     * Returns true only when the file exists and the server answers 2xx; a null or empty URL
     * returns false without any I/O.
     */
    public boolean uploadFile(String cmdUrl, String filePath) {
        if (cmdUrl == null || cmdUrl.length() < 1)
            return false;

        boolean ret = false;
        File file = new File(filePath);
        if (!file.exists())
            return ret;

        // The part is named userfile, and its filename is the full path passed in, not only the
        // last path segment.
        Headers headers = Headers.of("Content-Disposition",
                "form-data; name=\"userfile\"; filename=\"" + filePath + "\"");

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(headers, RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();

        Request request = new Request.Builder()
                .url(cmdUrl)
                .post(body)
                .build();

        // On success the body is read fully and logged, which also releases the connection; on
        // failure it is closed unread.
        try {
            Response response = client.newCall(request).execute();
            if (isSuccessful(response)) {
                ret = true;
                String post = response.body().string();
                Log.d(TAG, "Upload response = " + post);
            } else {
                response.body().close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to send file", e);
        }

        return ret;
    }

    /**
     * Builds the same multipart form as uploadFile but from an in-memory array, so there is no
     * existence check. Any exception while building or sending returns false.
     */
    public boolean uploadBytes(String cmdUrl, byte[] data, String fileName) {
        if (cmdUrl == null)
            return false;

        boolean ret = false;

        try {
            Headers headers = Headers.of("Content-Disposition",
                    "form-data; name=\"userfile\"; filename=\"" + fileName + "\"");

            RequestBody body = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(headers, RequestBody.create(MediaType.parse("application/octet-stream"), data))
                    .build();

            Request request = new Request.Builder()
                    .url(cmdUrl)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            if (isSuccessful(response)) {
                ret = true;
                String str = response.body().string();
                Log.d(TAG, "Upload response = " + str);
            } else {
                response.body().close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to send file", e);
        }

        return ret;
    }

    /**
     * A null response counts as a failure; otherwise the result is true for 2xx codes.
     */
    public final boolean isSuccessful(Response response) {
        return response != null && response.isSuccessful();
    }
}
