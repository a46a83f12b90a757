/*
 * Gathers device, screen and locale details into a request body and posts it as JSON through one
 * shared asynchronous HTTP client. Initialize seeds the advertising id and starts a background
 * task that overwrites it, together with the limit-tracking flag, using the platform advertising
 * id service. GetRequestPost builds an Infos whose field initializers copy those static values
 * when it is constructed, so a request built before the task finishes carries the seeded id.
 * RequestAdVideo chains the steps: it builds Infos for a placement, serializes it and hands it to
 * RequestPost with the caller's handler. GetRequestPost reads YNManager.mInitApplication, so that
 * must be set before any request is built.
 */
package com.norderel.ysonetwork.NordeRel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class YNRequestManager {
    public static final String VERSION = "1.0.1";
    /**
     * Single client shared by every request method in this class.
     */
    public static final AsyncHttpClient mClient = new AsyncHttpClient();

    /**
     * Volatile because the background task writes it while Infos may be built on another thread.
     */
    private static volatile boolean mAdvertisingIsLimited = false;

    private static volatile String mAdvertisingId = null;

    /**
     * Chooses by API level: Android 10 (Q) and later returns ANDROID_ID. Below that, on M and
     * later, it returns an empty string when READ_PHONE_STATE is not granted. Otherwise it uses
     * getImei on O and later or getDeviceId before O, and falls back to ANDROID_ID when
     * getDeviceId returns null.
     */
    public static String GetIMEIDeviceId(Context context) {
        String deviceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            } else if (telephonyManager.getDeviceId() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            } else {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    /**
     * Default locale's language, lower-cased, e.g. "en" for an en_US locale.
     */
    public static String GetLanguageCode() {
        String lang = Locale.getDefault().getLanguage();
        return lang.toLowerCase();
    }


    /**
     * Fills an Infos for one placement; advertising id, limit flag and language come from the
     * Infos field initializers, and the rest is set here.
     */
    public static Infos GetRequestPost(String placementId) {
        Infos infos = new Infos();

        infos.placementId = placementId;
        infos.languageCode = GetLanguageCode();
        // Fixed string, not read from the application's package name.
        infos.bundleId = "com.example.game";

        // Width and height come from the default display's getSize, in pixels.
        WindowManager wm = (WindowManager) YNManager.mInitApplication.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        infos.screenWidth = size.x;
        infos.screenHeight = size.y;

        infos.deviceId = YNRequestManager.GetIMEIDeviceId(YNManager.mInitApplication);
        infos.deviceModel = Build.MODEL;

        return infos;
    }

    public static void InitAdvertisingInfos(){
        // getAdvertisingIdInfo blocks, so it runs in doInBackground rather than on the calling
        // thread.
        class GetGAIDTask extends AsyncTask<String, Integer, String> {
            @Override
            protected String doInBackground(String... strings) {
                 try {
                     AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(YNManager.mInitApplication.getApplicationContext());
                     mAdvertisingIsLimited = adInfo.isLimitAdTrackingEnabled();
                     mAdvertisingId = adInfo.getId();

                } catch (Exception e) {
                     e.printStackTrace();
                }
                 return "";
             }
        }

        new GetGAIDTask().execute();
    }

    public static void Initialize() {

        // This id is reported until the background lookup replaces it.
        mAdvertisingId = "janedoe-test-device";
        InitAdvertisingInfos();
    }

    public static void RequestAdVideo(YNManager.e_Type adVideoType, String placementId, JsonHttpResponseHandler action) {
        // The enum's toString becomes the last path segment of the endpoint.
        RequestPost("https://api-ssp.adnetwork.example/v1/sdk/" + adVideoType.toString() + "?isMediation=true", YNRequestManager.GetRequestPost(placementId).toJSONObject(), action);
    }
    public static void RequestGet(String baseUrl, JsonHttpResponseHandler action) {

        if (false == baseUrl.matches("(https?:\\/\\/[a-zA-Z0-9\\.\\-_]*)(.*)"))
            return ;

        mClient.get(baseUrl, action);
    }

    public static void RequestPost(String baseUrl, JSONObject params, JsonHttpResponseHandler action) {

        if (false == baseUrl.matches("(https?:\\/\\/[a-zA-Z0-9\\.\\-_]*)(.*)"))
            return ;
        try {
            // The StringEntity constructor declares UnsupportedEncodingException; if it is thrown,
            // nothing is sent and the handler is not called.
            StringEntity entity = new StringEntity(params.toString());
            entity.setContentType("application/json");

            YNLog.Info("POST uri: " + baseUrl + "; params: " + params.toString());
            // A null context means this request is not tied to any context for later cancellation.
            mClient.post(null, baseUrl, entity, "application/json", action);
        }catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Snapshot of request fields; advertisingId, advertisingIsLimited and languageCode are copied
     * from static state each time one is constructed.
     */
    public static class Infos
    {
        public String version = "1.1.22.4";
        public String placementId = null;
        public String bundleId = null;
        public String advertisingId = mAdvertisingId;
        public String deviceId = null;
        public String os = "android";
        public int screenWidth = 0;
        public int screenHeight = 0;
        public String languageCode = GetLanguageCode();
        public String deviceModel = null;

        public boolean advertisingIsLimited = mAdvertisingIsLimited;
        public boolean isAgeRestrictedUser = false;
        public boolean isMediation = false;
        public boolean isUserConsent = true;

        /**
         * Keys mirror the field names. With org.json, put with a null value removes the key, so
         * unset fields such as a null deviceModel are left out of the object rather than sent as
         * null.
         */
        public JSONObject toJSONObject()
        {
            JSONObject object = new JSONObject();
            try {
                object.put("version", this.version);
                object.put("placementId", this.placementId);
                object.put("bundleId", this.bundleId);
                object.put("advertisingId", this.advertisingId);
                object.put("deviceId", this.deviceId);
                object.put("os", this.os);
                object.put("screenWidth", this.screenWidth);
                object.put("screenHeight", this.screenHeight);
                object.put("languageCode", this.languageCode);
                object.put("deviceModel", this.deviceModel);

                object.put("advertisingIsLimited", this.advertisingIsLimited);
                object.put("isAgeRestrictedUser", this.isAgeRestrictedUser);
                object.put("isMediation", this.isMediation);
                object.put("isUserConsent", this.isUserConsent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

}
