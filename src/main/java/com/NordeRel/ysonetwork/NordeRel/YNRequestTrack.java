/*
 * Sends fire-and-forget tracking GET requests. RequestTrackUrl takes a track JSON, as a string or
 * an object, and appends method, key, message, error and elapsedTime parameters to its trackUrl.
 * It adds a timestamp and sends each resulting URL at most once, remembering the un-timestamped
 * URL in a static map. RequestGet checks the scheme and runs a RequestTask, an AsyncTask that
 * opens an HttpURLConnection, reads the body, reports through an OnRequestEnd callback and logs
 * the outcome.
 */
package com.norderel.ysonetwork.NordeRel;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class YNRequestTrack {

    /**
     * Keys are track URLs without the timestamp; values are only ever set to true, and entries are
     * never removed.
     */
    private static HashMap<String, Boolean> requestMap = new HashMap<>();

    public YNRequestTrack() {}

    /**
     * Non-http(s) URLs are dropped; the callback given here ignores the result, so the outcome is
     * only logged.
     */
    public static void RequestGet(String baseUrl) {
        if (false == baseUrl.matches("(https?:\\/\\/[a-zA-Z0-9\\.\\-_]*)(.*)"))
            return ;

        RequestTask requestTask = new RequestTask(baseUrl, new RequestTask.OnRequestEnd() {
            @Override
            public void onFinish(boolean success, String result, Exception rException) {
            }
        });
        requestTask.execute();
    }

    /**
     * Malformed JSON is logged and nothing is sent.
     */
    public static void RequestTrackUrl(String trackJson, String method, String key, String message, Boolean error,Long elapsedTime)
    {
        try {
            JSONObject jsonObject = new JSONObject(trackJson);
            YNRequestTrack.RequestTrackUrl(jsonObject, method, key, message, error, elapsedTime);

        }catch (JSONException e){
            e.printStackTrace();
            YNLog.Error("RequestTrackUrlString::Error: " + e.getMessage());
        }

    }

    public static void RequestTrackUrl(JSONObject track, String method, String key, String message, Boolean error,Long elapsedTime)
    {
        try {
            // getString throws when trackUrl is missing, which the catch below logs. Parameters
            // are joined with "&", so trackUrl must already contain a query part for them to parse
            // as parameters.
            String url = track.getString("trackUrl");
            url += "&method=" + method;

            if (key != null && key.length() > 0) {
                // Only message is URL-encoded; method and key are appended as given.
                url += "&key=" + key;
            }

            if (message != null && message.length() > 0) {
                url += "&message=" + URLEncoder.encode(message, "UTF-8");
            }

            if (error != null) {
                url += "&error=" + (error? "true":"false");
            }

            if (elapsedTime != null) {
                url += "&elapsedTime=" + elapsedTime;
            }

            String timestampedUrl = url + "&timestamp=" + System.currentTimeMillis();

            // Each track URL (ignoring the timestamp) is sent only once
            Boolean contain = requestMap.get(url);
            if (contain == null || false == contain)
            {
                YNLog.Info("RequestTrackUrl::URL: " + timestampedUrl);

                // Marked before the request runs, so a send that fails is never retried for the
                // same URL.
                requestMap.put(url, true);
                RequestGet(timestampedUrl);
            }

        }catch(Exception e) {
            e.printStackTrace();
            YNLog.Error("RequestTrackUrl::Error: " + e.getMessage());
        }
    }

    /**
     * Started with no arguments; doInBackground reads rUrl instead of its varargs.
     */
    static class RequestTask extends AsyncTask<String, String, String> {
        public String rUrl;
        public Exception rException;
        public Boolean rSuccess;

        public OnRequestEnd rOnRequestEnd;

        public interface OnRequestEnd {
            void onFinish(boolean success, String result, Exception rException);
        }

        public RequestTask(String url, OnRequestEnd onRequestEnd) {
            this.rOnRequestEnd = onRequestEnd;
            this.rUrl = url;
            this.rSuccess = false;
        }

        @Override
        protected String doInBackground(String... uri) {
            String responseString = "";
            HttpURLConnection connection = null;

            try {
                URL url = new URL(rUrl);
                connection = (HttpURLConnection) url.openConnection();

                BufferedReader reader;
                // Status 100 to 399 counts as success and the body is read from the input stream;
                // any other status reads the error stream and reports failure.
                if (100 <= connection.getResponseCode() && 399 >= connection.getResponseCode()) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    rSuccess = true;
                }else {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    rSuccess = false;
                }
                String line = "";

                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators.
                    responseString += line;
                }

            } catch (Exception e) {
                // Any exception, including a null error stream, leaves success false and keeps
                // whatever body was read so far.
                rSuccess = false;
                rException = e;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after doInBackground; the callback is invoked before the
            // result is logged.
            rOnRequestEnd.onFinish(rSuccess, s, rException);

            YNLog.Info("Request get Response : URL : " + rUrl);
            YNLog.Info("Request get Response : success : " + rSuccess);
            YNLog.Info("Request get Response : result : " + s);
            YNLog.Info("Request get Response : Error : " + rException);
        }

    }


}
