/*
 * Static helpers that query the device's network, Wi-Fi, SIM and location state through Android
 * system services, plus small HTTP fetches and builders for links and intents. The methods are
 * independent and share no state; TAG only labels log output. The HTTP helpers and the Geocoder
 * lookups block on network I/O while they run. Several lookups turn failure into a fallback value,
 * such as an empty string, "unknown id" or -1, instead of throwing.
 */
package com.torbelio.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;

import com.torbelio.mike.R;
import com.solvifen.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNetUtil {
    /**
     * Labels the log line that getCountryCode writes when its geocoder lookup fails.
     */
    public static final String TAG = "i";

    /**
     * Hands url to whichever app handles ACTION_VIEW for it. The context starts that activity
     * directly, with no extra intent flags.
     */
    public static void openUri(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Returns the current Wi-Fi network name with its double quotes removed, so a reported
     * "MyWifi" comes back as MyWifi.
     */
    public static String getWifiSsid(Activity activity) {
        String ssid = "";
        // The range test admits only API level 27 (above O, which is 26, and below 28). That level
        // reads the name from the active network's extra info; every other level asks WifiManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < 28) {
            ConnectivityManager connManager = (ConnectivityManager) activity.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            if (mWifi != null && mWifi.isConnected() && mWifi.getExtraInfo() != null) {
                ssid = mWifi.getExtraInfo();
            } else {
                // On API 27, when no active network is connected or it has no extra info, the
                // fixed text "unknown id" is returned instead of a name.
                return "unknown id";
            }
            ssid = ssid.replace("\"", "");
        } else {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            ssid = wifiInfo.getSSID();
            ssid = ssid.replace("\"", "");
        }
        return ssid;
    }

    public static String getIpAddress2(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        // The lowest byte of the int becomes the first octet, so octets are read from low to high.
        // For example, 0x04030201 gives 1.2.3.4.
        String ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);     //  得到IPV4地址


        return ip;
    }

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        // True when an active network reports itself available. This does not test that the
        // internet can be reached; isInternetReachable does that.
        return netInfo != null && netInfo.isAvailable();
    }

    public static CharSequence buildLinkText(Context context, String prefix, String url,
                                             String linkText) {
        // The link text is placed in an anchor after the plain prefix and parsed by Html.fromHtml,
        // so the result carries a clickable URL span. prefix, url and linkText go in as-is, so any
        // markup they contain is parsed too.
        String content = prefix + "<a href='" + url + "'>" + linkText + "</a>";
        return Html.fromHtml(content);
    }

    /**
     * 获取网络类型
     */
    public static int getNetworkType(Context context) {
        // Returns the ConnectivityManager type constant of the active network. It returns -1 when
        // the context is null, when there is no active network, or when that network is not
        // available.
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                return netInfo.getType();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    //判断能否连接internet

    public static boolean isInternetReachable() {
        // Blocks for up to about 3 s to connect plus 3 s to read, so this must run off the main
        // thread. Only an HTTP 200 counts as reachable. The address asked is the system property
        // "app.reachability.url", by default https://www.google.com.
        boolean reachable = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("app.reachability.url", "https://www.google.com"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reachable = true;
            }
        } catch (IOException e) {
            reachable = false;
        } finally {
            // Disconnecting in finally releases the connection whether the request returned 200,
            // returned another code or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return reachable;
    }

    /**
     * Returns the country code for the device's last known position, as given by the Geocoder. It
     * returns an empty string when there is no fix, no Geocoder backend, or the lookup fails.
     */
    public static String getCountryCode(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location location = null;
        // Takes the fix from the first enabled provider that has one, in the order getProviders
        // returns them. No new location is requested, so the fix may be old.
        for (String provider : providers) {
            location = lm.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }
        Geocoder g = new Geocoder(context, Locale.getDefault());
        boolean isOpen = Geocoder.isPresent();
        boolean hasLocation = location != null;
        if (!hasLocation || !isOpen) {
            return "";
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        StringBuilder locationBulider = new StringBuilder();
        try {
            List<Address> list = g.getFromLocation(latitude, longitude, 1);
            // Only the first address is used. An empty result list, or a country code equal to
            // "0", leaves the returned text empty.
            if (list.size() > 0) {
                Address address = list.get(0);
                if (!address.getCountryCode().equals("0")) {
                    locationBulider.append(address.getCountryCode());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.error(TAG, "getCountryCode: " + e.toString());
            return "";
        }

        return locationBulider.toString();
    }

    /**
     * Downloads url and returns its body decoded as UTF-8. It returns an empty string on any
     * IOException, including a malformed URL, a 5 s connect or read timeout, or an error status
     * that makes getInputStream throw.
     */
    public static String fetchUrlContent(String urlstr) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlstr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            InputStream in = urlConnection.getInputStream();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder contentBuilder = new StringBuilder();
                String line;
                // readLine drops line terminators and they are not added back, so a body with the
                // two lines "a" and "b" comes back as "ab".
                while ((line = bufferedReader.readLine()) != null) {
                    contentBuilder.append(line);
                }
                return contentBuilder.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }



    // Use reflection for android phone.
    public static String getSimOperatorCodes(Activity mActivity) {
        // Probes TelephonyManager's slot-indexed getters for slots 0 to 9. It returns the first
        // three characters of SimOperatorNumeric for each distinct SIM found, joined by commas, or
        // an empty string on NoSuchMethodException or JSONException.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Class telephonyClass = telephonyManager.getClass();
            List<GetterInfo> getter = new ArrayList<GetterInfo>();
            // Use android to get duplicate methods, it is necessary to reweight
            Map<String, Object> exist = new HashMap<String, Object>();
            // getDeclaredMethods lists each overload separately, so the exist map makes sure each
            // get-name is examined only once.
            Method[] methods = telephonyClass.getDeclaredMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                if (methodName.startsWith("get") && exist.get(methodName) == null) {
                    exist.put(methodName, 0);
                    Method getIntId = null;
                    Method getLongId = null;
                    Method getId = null;
                    try {
                        // Each lookup fails quietly, leaving that overload null.
                        getId = telephonyClass.getDeclaredMethod(methodName);
                    } catch (Exception e) {
                    }
                    try {
                        getIntId = telephonyClass.getDeclaredMethod(methodName, int.class);
                    } catch (Exception e1) {
                    }
                    try {
                        getLongId = telephonyClass.getDeclaredMethod(methodName, long.class);
                    } catch (Exception e2) {
                    }
                    // A getter is kept only when it has a no-argument form and exactly one of the
                    // int or long forms, and that form returns the same type. useLongParam becomes
                    // 1 for the long form and 0 for the int form.
                    if (getId != null) {
                        if ((getIntId == null && getLongId == null)
                                || (getIntId != null && getLongId != null)) {
                            continue;
                        }
                        Class returnType = getId.getReturnType();
                        Class intReturnType = getIntId == null ? null : getIntId.getReturnType();
                        Class longReturnType = getLongId == null ? null : getLongId.getReturnType();
                        if (getIntId == null && returnType == longReturnType
                                || getIntId != null && returnType == intReturnType) {
                            getter.add(new GetterInfo(methodName, getIntId == null ? 1 : 0,
                                    returnType));
                        }
                    }
                }
            }

            exist.clear();
            // Each slot yields one JSON object. It maps each getter's name without its "get"
            // prefix, such as SubscriberId, to the value that getter returns for the slot.
            int maxCount = 10;
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < maxCount; i++) {
                JSONObject result = new JSONObject();
                for (GetterInfo info : getter) {
                    Object object = null;
                    if (info.useLongParam == 0) {
                        Method getter2 = telephonyClass.getDeclaredMethod(info.methodName,
                                new Class[]{
                                        int.class});
                        // setAccessible lets non-public getters be invoked as well.
                        if (!getter2.isAccessible()) {
                            getter2.setAccessible(true);
                        }
                        try {
                            object = getter2.invoke(telephonyManager, new java.lang.Object[]{
                                    Integer.valueOf(i)});
                        } catch (Exception e3) {
                            // A getter that throws for this slot is left out of the slot's object;
                            // the other getters still run.
                            continue;
                        }
                    } else {
                        Method getter2 = telephonyClass.getDeclaredMethod(info.methodName,
                                new Class[]{
                                        long.class});
                        if (!getter2.isAccessible()) {
                            getter2.setAccessible(true);
                        }
                        try {
                            object = getter2.invoke(telephonyManager, new java.lang.Object[]{
                                    (long) i});
                        } catch (Exception e3) {
                            continue;
                        }
                    }
                    String name = info.methodName.substring(3);
                    result.put(name, object);
                }

                // Slots with no SubscriberId are dropped. A slot whose SubscriberId matches one
                // already kept is also dropped, so two slots that report the same SIM count once.
                String id = result.optString("SubscriberId");
                if ((id == null) || id.length() == 0) {
                    continue;
                }
                boolean dup = false;
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject r = jsonArray.optJSONObject(j);
                    String id2 = r.optString("SubscriberId");
                    if (id.equals(id2)) {
                        dup = true;
                        break;
                    }
                }

                if (!dup) {
                    jsonArray.put(result);
                }
            }

            // Each kept SIM adds the first three characters of its SimOperatorNumeric, with a
            // comma after every entry but the last index. For example, 12345 and 67890 give
            // 123,678. getString throws JSONException when the key is absent, which makes the
            // method return an empty string.
            StringBuilder mMccMnc = new StringBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String simOperator = obj.getString("SimOperatorNumeric");

                if (simOperator.isEmpty()) {
                    continue;
                } else if (i == jsonArray.length() - 1) {
                    simOperator = simOperator.substring(0, 3);
                } else {
                    simOperator = simOperator.substring(0, 3) + ",";
                }
                mMccMnc.append(simOperator);
            }

            return mMccMnc.toString();
        } catch (NoSuchMethodException | JSONException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Describes one accepted getter for the slot loop: its name, whether it takes a long (1) or an
     * int (0) slot argument, and the return type of its no-argument form.
     */
    static class GetterInfo {
        public String methodName;
        public int useLongParam;
        Class<?> returnType;

        GetterInfo(String methodName, int useLongParam, Class<?> returnType) {
            this.methodName = methodName;
            this.useLongParam = useLongParam;
            this.returnType = returnType;
        }
    }

    /**
     * 返回给定经纬度所在地的名称
     */
    public static String getLocationName(Context context, double latitude, double longitude) {
        // Names the place at latitude/longitude as "locality · area". Exactly (0, 0) counts as no
        // position and returns the unknown-location string, as do a missing Geocoder and a failed
        // lookup.
        if (latitude == 0.0 && longitude == 0.0) {
            return context.getString(R.string.str_location_unknown);
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location location = null;
        // The device's last known fix comes from the first enabled provider that has one. It is
        // used only to choose which second part to show.
        for (String provider : providers) {
            location = lm.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }

        Geocoder g = new Geocoder(context);
        if (!Geocoder.isPresent()) {
            return context.getResources().getString(R.string.str_location_unknown);
        }
        StringBuilder locationBulider = new StringBuilder();
        try {
            Address lastAddress = null;
            List<Address> list = g.getFromLocation(latitude, longitude, 1);
            // Both points are reverse-geocoded to at most one address each. The device's point is
            // looked up only when a fix exists.
            if (location != null) {
                List<Address> list2 = g.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                if (list2.size() > 0) {
                    lastAddress = list2.get(0);
                }
            }

            if (list.size() > 0) {
                Address address = list.get(0);
                // When the device's locality equals the target's, the second part is the sub-admin
                // area. Otherwise, including when there is no fix, it is the sub-locality. An
                // empty result list for the target leaves the returned text empty.
                if (lastAddress != null && lastAddress.getLocality() != null
                        && lastAddress.getLocality().equals(address.getLocality())) {
                    locationBulider.append(address.getLocality());
                    locationBulider.append(" · ");
                    locationBulider.append(address.getSubAdminArea());
                } else {
                    locationBulider.append(address.getLocality());
                    locationBulider.append(" · ");
                    locationBulider.append(address.getSubLocality());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.str_location_unknown);
        }
        return locationBulider.toString();
    }

    /**
     * Returns the first non-loopback address of the requested family across all network
     * interfaces. It returns an empty string when none matches or when enumeration throws.
     */
    public static String getLocalIpAddress(final boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // A colon marks IPv6 text; dotted IPv4 text never contains one.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // IPv6 text is cut before any % suffix and upper-cased, so
                                // fe80::1%wlan0 becomes FE80::1.
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim)
                                        .toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
