package com.nordato.appkb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Device and app properties sent with ad requests. The JSON keys are the single letters noted on
 * each field.
 */
public class DeviceInfo implements JsonSerializable {
    public String sdkVersion;// a
    public String product;// b

    public String imsi;// c
    public String imei;// d

    public String versionName;// e
    public int versionCode;// f

    public int densityDpi;// g
    public int screenWidth;// h
    public int screenHeight;// i

    public double latitude;// j
    public double longitude;// k
    public String area;// l

    public String networkInfo;// m

    public String channelId;// n
    public String cooId;// o

    public boolean systemApp;// p

    public String packageName;// q

    public String advertState;// r
    public int projectId;// s
    public String currentId;// t

    /**
     * Static, so fromJson on any instance changes the value every instance writes out.
     */
    private static String libraryVersion = "1.0.2"; // u
    /**
     * 1 when built from a Context, but fromJson sets 0 when "v" is absent.
     */
    public int requestMode = 1; // v

    @Override
    public String toString() {
        return "DeviceInfo [" + "sdkVersion=" + sdkVersion
                + ", product=" + product + ", imsi=" + imsi + ", imei="
                + imei + ", versionName=" + versionName + ", versionCode="
                + versionCode + ", densityDpi=" + densityDpi
                + ", screenWidth=" + screenWidth
                + ", screenHeight=" + screenHeight + ", latitude="
                + latitude + ", longitude=" + longitude + ", area=" + area
                + ", networkInfo=" + networkInfo + ", channelId=" + channelId
                + ", cooId=" + cooId + ", systemApp=" + systemApp + ", packageName=" + packageName
                + ", advertState=" + advertState + ", projectId="
                + projectId + ", currentId=" + currentId
                + ", requestMode=" + requestMode + "]";
    }

    public DeviceInfo(Context context) {
        product = Build.PRODUCT;
        sdkVersion = Build.VERSION.SDK;

        packageName = context.getPackageName();
        imsi = AppHelper.resolveSubscriberId(context);
        // Holds the MD5 hex of the device id plus the Wi-Fi MAC, not the raw id.
        imei = buildDeviceId(context);

        Logger.log("imei--->" + imei);
        Logger.log("imsi--->" + imsi);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        densityDpi = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        PackageManager pm = context.getPackageManager();
        // Without package info, versionName stays null and versionCode stays 0.
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Missing meta-data throws inside the block and leaves channelId null.
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            channelId = bundle.getString("channelId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        cooId = AppHelper.getCooId(context);

        networkInfo = Downloader.getNetworkType(context);

        if (networkInfo == null)
            networkInfo = "unknown";

        // systemApp takes the value of AppHelper.isDebuggable.
        systemApp = AppHelper.isDebuggable(context);

        projectId = AppHelper.getProjectId(context);
    }

    private String buildDeviceId(Context context) {
        TelephonyManager tel = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String phoneId = tel.getDeviceId();

        StringBuilder sb = new StringBuilder();

        // A null device id is appended as the text "null", as StringBuilder does, and is hashed
        // like any other id.
        sb.append(phoneId);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());

        if (null != info) {
            String macAddress = info.getMacAddress();

            if (macAddress != null) {
                sb.append(macAddress);
            }
        }

        return md5(sb.toString());
    }

    private String md5(String str) {
        if (str == null) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // Bytes are not zero-padded: 0x0A becomes "A", so the result can be shorter than 32
            // characters. Ids already sent depend on this form.
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keys must stay in step with fromJson. Returns null if any put fails.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("a", sdkVersion);
            jsonObject.put("b", product);
            jsonObject.put("c", imsi);
            jsonObject.put("d", imei);
            jsonObject.put("e", versionName);
            jsonObject.put("f", versionCode);

            jsonObject.put("g", densityDpi);
            jsonObject.put("h", screenWidth);
            jsonObject.put("i", screenHeight);

            jsonObject.put("j", latitude);
            jsonObject.put("k", longitude);
            jsonObject.put("l", area);

            jsonObject.put("m", networkInfo);
            jsonObject.put("n", channelId);
            jsonObject.put("o", cooId);
            jsonObject.put("p", systemApp);
            jsonObject.put("q", packageName);
            jsonObject.put("r", advertState);
            jsonObject.put("s", projectId);
            jsonObject.put("t", currentId);
            jsonObject.put("u", libraryVersion);
            jsonObject.put("v", requestMode);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    /**
     * Absent or null keys give null, 0 or false, except "s" (100008) and "v" (0).
     */
    @Override
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return;

        try {
            sdkVersion = jsonObject.isNull("a") ? null : jsonObject
                    .getString("a");
            product = jsonObject.isNull("b") ? null : jsonObject.getString("b");
            imsi = jsonObject.isNull("c") ? null : jsonObject.getString("c");

            imei = jsonObject.isNull("d") ? null : jsonObject.getString("d");
            versionName = jsonObject.isNull("e") ? null : jsonObject
                    .getString("e");
            versionCode = jsonObject.isNull("f") ? 0 : jsonObject.getInt("f");

            densityDpi = jsonObject.isNull("g") ? 0 : jsonObject.getInt("g");
            screenWidth = jsonObject.isNull("h") ? 0 : jsonObject.getInt("h");
            screenHeight = jsonObject.isNull("i") ? 0 : jsonObject.getInt("i");

            latitude = jsonObject.isNull("j") ? 0 : jsonObject.getDouble("j");
            longitude = jsonObject.isNull("k") ? 0 : jsonObject.getDouble("k");
            area = jsonObject.isNull("l") ? null : jsonObject.getString("l");

            networkInfo = jsonObject.isNull("m") ? null : jsonObject
                    .getString("m");
            channelId = jsonObject.isNull("n") ? null : jsonObject
                    .getString("n");
            cooId = jsonObject.isNull("o") ? null : jsonObject.getString("o");

            systemApp = jsonObject.isNull("p") ? false : jsonObject
                    .getBoolean("p");
            packageName = jsonObject.isNull("q") ? null : jsonObject
                    .getString("q");

            advertState = jsonObject.isNull("r") ? null : jsonObject
                    .getString("r");
            projectId = jsonObject.isNull("s") ? 100008 : jsonObject
                    .getInt("s");
            currentId = jsonObject.isNull("t") ? null : jsonObject
                    .getString("t");

            // Overwrites the static value shared by all instances.
            libraryVersion = jsonObject.isNull("u") ? null : jsonObject
                    .getString("u");
            requestMode = jsonObject.isNull("v") ? 0 : jsonObject.getInt("v");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTag() {
        return "a";
    }

}
