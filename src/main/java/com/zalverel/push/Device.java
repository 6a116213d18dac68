/*
 * Obtains a GCM registration id on a background thread and publishes it, together with the
 * device's tag set, to a remote push service through JSON PUT requests authenticated by app id and
 * secret string resources. The singleton keeps the id in a synchronized field. register() and
 * update() each fetch a fresh id first and only then call registerToPushbots or updateTags,
 * because those methods read the id through getRegid. Registration is throttled by the
 * "last_push_registration" timestamp in the "ZalverelPreferences" shared preferences. Network and
 * GCM failures in these methods are caught and logged to Crashlytics.
 */
package com.zalverel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.SettingsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zalverel.android.arfahrerlager.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Device {

    /**
     * One day in milliseconds: 1000 * 3600 * 24 = 86,400,000, which still fits in int arithmetic
     * before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24;

    /**
     * Created eagerly at class load; getInstance hands out this same object.
     */
    public static Device deviceInstance = new Device();

    private static final String BASE_URL = "https://push.zalverel.com/api";

    private static final String REGISTRATION_URL = BASE_URL + "/devices/register";

    /**
     * Latest GCM registration id, null until a register or update call succeeds; the accessors are
     * synchronized because the value is written from AsyncTask worker threads.
     */
    private String regid = null;

    private Device() {}

    public static Device getInstance() {
        return deviceInstance;
    }

    public synchronized String getRegid() {
        return regid;
    }

    public synchronized void setRegid(String regid) {
        this.regid = regid;
    }

    /**
     * Does nothing in demo mode; otherwise returns at once and does the blocking GCM and HTTP work
     * on an AsyncTask.
     */
    public void register() {
        if (!SettingsUtils.isInDemoMode()) {
            final BaseApplication app = BaseApplication.getInstance();
            final Device device = this;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
                        // gcm.register performs network I/O and blocks, which is why it runs in
                        // doInBackground rather than on the caller's thread.
                        device.setRegid(gcm.register(app.getSenderId()));

                        // Must follow setRegid, since registerToPushbots sends the id it reads
                        // back through getRegid.
                        device.registerToPushbots();

                    } catch (Exception e) {
                        // Any exception, from GCM or from the push-service call, ends the task
                        // here; the id may already be stored even if the later request failed.
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Log.e("gmc", "error getting regid");
                    }
                    return null;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Same id refresh as register, but with no demo-mode check, and it then replaces the tag set
     * instead of doing the throttled registration.
     */
    public void update() {
        final BaseApplication app = BaseApplication.getInstance();
        final Device device = this;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
                    device.setRegid(gcm.register(app.getSenderId()));

                    // Runs only if gcm.register returned without an IOException, so the tags go
                    // out with the freshly stored id.
                    device.updateTags();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Log.e("gmc", "error getting regid");
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Posts form-encoded device details to the Zalverel push API; the response is only logged and
     * failures are swallowed.
     */
    private void registerToZalverelPush() {
        String api_key = BaseApplication.getInstance().getApiKey();
        String token = getRegid();
        // Joins manufacturer and product with a space, e.g. "Acme" and "foo" become "Acme foo".
        String phone_model = Build.MANUFACTURER + " " + Build.PRODUCT;
        String android_version = Build.VERSION.RELEASE;


        try {
            HttpClient http_client = new DefaultHttpClient();

            HttpPost http_post = new HttpPost(REGISTRATION_URL);

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("api_key", api_key));
            // Bracketed names nest the fields under a device object in the form-encoded body.
            params.add(new BasicNameValuePair("device[token]", token));
            params.add(new BasicNameValuePair("device[platform]", "android"));
            params.add(new BasicNameValuePair("device[modelname]", phone_model));
            params.add(new BasicNameValuePair("device[osversion]", android_version));

            http_post.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = http_client.execute(http_post);
            Log.d("gcm", "response: " + EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void registerToPushbots() {
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        // With nothing stored the default -1 gives an expiry of 86,399,999 ms after the epoch,
        // already past; a registration at time T makes the next one due at T + 86,400,000.
        long expirationTime = settings.getLong("last_push_registration", -1) + REGISTRATION_EXPIRY_TIME_MS;

        // If value does not exists, then it will be -1, and System.currentTimeMillis() will be >
        if(System.currentTimeMillis() >= expirationTime) {
            String        token = getRegid();
            String appId = BaseApplication.getInstance().getString(R.string.pushbots_app_id);
            String appSecret = BaseApplication.getInstance().getString(R.string.pushbots_secret);
            Set<String>  defaultTags = CommonFunctions.categoryIdsInFilter(BaseApplication.getInstance(), null);
            // The category ids from the filter are used only when no "tags" set has been saved
            // yet.
            Set<String>    tagSet = settings.getStringSet("tags", defaultTags);
            // Stays 0 when the request throws, so the success check below fails and the timestamp
            // is not saved.
            int code = 0;
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                String url = "https://api.pushbots.com/deviceToken";
                HttpPut httpPut = new HttpPut(url);
                httpPut.setHeader("Accept", "application/json");
                httpPut.setHeader("Content-type", "application/json");
                httpPut.addHeader("X-PUSHBOTS-APPID", appId);
                httpPut.addHeader("X-PUSHBOTS-SECRET", appSecret);

                JSONObject jsonObj = new JSONObject();
                // Each stored tag becomes one element of the JSON array sent under the key "tag".
                JSONArray tags = new JSONArray(tagSet);

                jsonObj.put("token", token);
                jsonObj.put("platform", "1");
                jsonObj.put("tag", tags);

                StringEntity se = new StringEntity(jsonObj.toString());
                httpPut.setEntity(se);

                HttpResponse response = httpclient.execute(httpPut);

                code = response.getStatusLine().getStatusCode();
                Log.d("gcm", "response: " + code + " - " + EntityUtils.toString(response.getEntity()));

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            // Only 200 or 201 count as success; any other code, including the 0 left by an
            // exception, leaves the old timestamp so the next call retries.
            if (code == HttpStatus.SC_CREATED || code == HttpStatus.SC_OK) {
                // Remember the registration time - no need to register again until it expires.
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putLong("last_push_registration", System.currentTimeMillis());
                prefEditor.apply();
            }
        }
    }

    /**
     * Sends only the token and platform to the delete endpoint, with the same auth headers as
     * registration; the status is logged but not acted on.
     */
    private void unregisterFromPushbots() {
        String token = getRegid();
        String appId = BaseApplication.getInstance().getString(R.string.pushbots_app_id);
        String appSecret = BaseApplication.getInstance().getString(R.string.pushbots_secret);

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            String url = "https://api.pushbots.com/deviceToken/del";
            HttpPut httpPut = new HttpPut(url);
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            httpPut.addHeader("X-PUSHBOTS-APPID", appId);
            httpPut.addHeader("X-PUSHBOTS-SECRET", appSecret);

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("token", token);
            jsonObj.put("platform", "1");

            StringEntity se = new StringEntity(jsonObj.toString());
            httpPut.setEntity(se);

            HttpResponse response = httpclient.execute(httpPut);

            int code = response.getStatusLine().getStatusCode();
            Log.d("gcm", "response: " + code + " - " + EntityUtils.toString(response.getEntity()));

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends the saved tag set under the key "tags", defaulting to the single tag "all" when none
     * is saved; not throttled and does not touch the registration timestamp.
     */
    private void updateTags() {
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        String token = getRegid();
        String appId = BaseApplication.getInstance().getString(R.string.pushbots_app_id);
        String appSecret = BaseApplication.getInstance().getString(R.string.pushbots_secret);
        Set<String> defaultTags = new HashSet<>();
        defaultTags.add("all");

        Set<String> tagSet = settings.getStringSet("tags", defaultTags);

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            String url = "https://api.pushbots.com/tags";
            HttpPut httpPut = new HttpPut(url);
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            httpPut.addHeader("X-PUSHBOTS-APPID", appId);
            httpPut.addHeader("X-PUSHBOTS-SECRET", appSecret);

            JSONObject jsonObj = new JSONObject();
            JSONArray tags = new JSONArray(tagSet);

            jsonObj.put("token", token);
            jsonObj.put("platform", "1");
            jsonObj.put("tags", tags);

            StringEntity se = new StringEntity(jsonObj.toString());
            httpPut.setEntity(se);

            HttpResponse response = httpclient.execute(httpPut);

            int code = response.getStatusLine().getStatusCode();
            Log.d("gcm", "response: " + code + " - " + EntityUtils.toString(response.getEntity()));

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

}
