/*
 * Static helpers for an Android SDK: they query device state (permissions, connectivity, storage,
 * memory, screen, CPU), fill text placeholders with custom variable values, start the
 * UIEeventsHandler activity with campaign data packed into intent extras, diff JSON objects, and
 * copy Bundle values into a PersistableBundle. Most methods catch failures themselves and return a
 * fallback (false, 0, NO_NETWORK, null or the input text), so callers cannot tell a failed query
 * from a real result. The only shared state is the debug flag and the lazily filled
 * ApplicationInfo cache. toPersistableBundle relies on isPersistableType and putBundleValue
 * accepting the same set of types.
 */
package velverix.context.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.upload.DebugLog;
import velverix.activitysdk.ContextSdk;
import velverix.constants.Constants.NetworkTypes;
import velverix.context.ui.PushNotifier;
import velverix.context.ui.UIEeventsHandler;

public class DeviceUtils {

    /**
     * Process-wide flag written through setDebugEnabled; as a plain static it is shared by every
     * caller in the process.
     */
    public static boolean debugEnabled = false;
    /**
     * Filled on the first successful getCachedApplicationInfo call and never refreshed afterwards.
     */
    private static ApplicationInfo applicationInfo = null;
    private static PackageInfo packageInfo = null;
    public static void setDebugEnabled(boolean status){
        debugEnabled = status;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes '+' and "a&b" becomes "a%26b". If the charset were
     * rejected, the input would be returned unchanged. A null data is not guarded and throws
     * NullPointerException to the caller.
     */
    public static String urlEncode(String data){
        String encoded = data;
        try{
            encoded = URLEncoder.encode(data, "UTF-8");
        }
        catch (UnsupportedEncodingException ex){

        }
        return encoded;
    }

    /**
     * The PackageManager check runs first. On API 23 and above its result is replaced by the
     * runtime checkSelfPermission answer, which reflects grants the user can revoke. Any
     * exception, such as a null context, yields false.
     */
    public static boolean hasPermission(Context context, String permissionName) {
        boolean hasPermission = false;
        try{
            hasPermission = (context.getPackageManager().checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
            // for API 23 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = (ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED);
            }
        }catch (Exception ex){

        }
        return hasPermission;
    }

    /**
     * True as soon as any network reports CONNECTED. A missing service, a null or empty network
     * list, or an exception all give false.
     */
    public static boolean isNetworkConnected(Context context){
        boolean isConnected = false;
        try{
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null){
                NetworkInfo[] netInfos = cm.getAllNetworkInfo();
                if(netInfos != null && netInfos.length > 0){
                    for(NetworkInfo network : netInfos){
                        if(network.getState() == NetworkInfo.State.CONNECTED) {
                            isConnected = true;
                            break;
                        }
                    }
                }

            }
        }catch (Exception ex){

        }
        return isConnected;
    }

    /**
     * Wi-Fi takes priority. Only when the Wi-Fi entry is not connected is the radio technology
     * from TelephonyManager mapped to a generation bucket. For example, NETWORK_TYPE_HSPAP lands
     * in THREEG_NETWORK1 and NETWORK_TYPE_LTE in FOURG_NETWORK1. Any unlisted type falls to
     * NO_NETWORK, as does a null service or Wi-Fi entry, through the caught exception.
     */
    public static NetworkTypes.NetworkType getNetworkType(Context context){
        NetworkTypes.NetworkType networkType = NetworkTypes.NetworkType.NO_NETWORK;
        try{
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(mWifi.isConnected()){
                networkType = NetworkTypes.NetworkType.WIFI_NETWORK;
            }else{
                TelephonyManager mTelephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int networkTypeR = mTelephonyManager.getNetworkType();
                switch (networkTypeR) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkType = NetworkTypes.NetworkType.TWOG_NETWORK;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkType = NetworkTypes.NetworkType.THREEG_NETWORK1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = NetworkTypes.NetworkType.FOURG_NETWORK1;
                        break;
                    default:
                        networkType = NetworkTypes.NetworkType.NO_NETWORK;
                        break;
                }
            }
        }catch (Exception ex){

        }
        return networkType;
    }

    // Replaces <<name>> or <<name:default>> placeholders with custom variable values
    public static String replaceCustomVariables(String text, Context ctx){
        // lastSearchIndex moves only when a skipped placeholder is stepped over, so after each
        // substitution the search restarts from there and text inserted by a value is scanned too.
        // Example: with no stored value, "Total <<count:0>>" becomes "Total 0"; with a stored
        // value 42 it becomes "Total 42". The default is only the segment after the first colon,
        // so "<<a:b:c>>" defaults to "b". If an exception occurs, such as a null text, the text is
        // returned as far as it had been replaced.
        try{
            int startParIndex, endParIndex;
            startParIndex = endParIndex = -1;
            int lastSearchIndex = 0;
            // Holds the one position of a placeholder that cannot be resolved. -2 can never equal
            // an indexOf result, so nothing is skipped initially.
            int skipIndex = -2;
            while (true) {
                startParIndex = text.indexOf("<<", lastSearchIndex);

                if (startParIndex == skipIndex){
                    lastSearchIndex = startParIndex+1;
                    continue;
                }

                if (startParIndex == -1){
                    break;
                }

                endParIndex = text.indexOf(">>", startParIndex + 2);

                if (endParIndex != -1) {
                    String varName = text.substring(startParIndex + 2, endParIndex);
                    if (varName != null && varName.length() > 0) {
                        // A name made only of colons, such as ":", splits into an empty array,
                        // which reaches the skip branch below.
                        String[] varCon = varName.split(":");
                        if (varCon != null && varCon.length > 0) {
                            Object customVariable = ContextSdk.getCustomVariable(varCon[0], ctx);
                            // The whole placeholder is quoted as a literal regex, and the value is
                            // passed through quoteReplacement, so '$' or '\' in names and values
                            // is not treated as regex syntax.
                            String customVar = Pattern.quote("<<" + varName + ">>");
                            if (customVariable != null) {
                                text = text.replaceFirst(customVar, Matcher.quoteReplacement(customVariable + ""));
                            } else {
                                if (varCon.length > 1) {
                                    text = text.replaceFirst(customVar, Matcher.quoteReplacement(varCon[1]));
                                } else {
                                    text = text.replaceFirst(customVar, "");
                                }

                            }
                        } else {
                            skipIndex = startParIndex;
                        }
                    } else {
                        // nothing to replace: the next pass steps over this placeholder
                        skipIndex = startParIndex;
                    }
                } else {
                    // an unclosed placeholder would be found again on every pass
                    break;
                }
            }
        }catch (Exception ex){

        }
        return text;
    }

    /**
     * The extras keys (cmpimg1, cmpimg2, cmpimg3, cmpid, cmpdata, resid) form the contract with
     * the receiving activity. Images are sent as PNG byte arrays, and a null Bitmap simply omits
     * its key. The layout is resolved by name at run time. Any failure to build or start the
     * intent is swallowed, so nothing is shown and the caller is not told.
     */
    public static void startInAppFullView(Context context, String campaignId, String campaignData, Bitmap topImg, Bitmap bottomImg, byte[] bytes){
        try{

            Intent i = new Intent(context, UIEeventsHandler.class);
            int resId = PushNotifier.getResourceId(context, "layout", "appice_sdk_inappfullview");

            if(topImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                topImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                i.putExtra("cmpimg1", byteArray);
            }
            if(bottomImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bottomImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                i.putExtra("cmpimg2", byteArray);
            }
            // Unlike the bitmaps, this array is attached as given, even when null.
            i.putExtra("cmpimg3", bytes);
            i.putExtra("cmpid", campaignId);
            i.putExtra("cmpdata", campaignData);
            i.putExtra("resid", resId);
            // NEW_TASK lets the activity be started from a context that is not an Activity, such
            // as the application or a service.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }catch (SecurityException se){

        }catch (Exception ex){

        }
    }

    /**
     * type selects the layout case-insensitively from Mini, Header or Footer. Any other value
     * leaves resId at 0 and still starts the activity. A null type throws inside the try, so no
     * activity starts.
     */
    public static void startInAppView(Context context, String type, String campaignId, String campaignData, Bitmap topImg, Bitmap bottomImg){
        try{

            Intent i = new Intent(context, UIEeventsHandler.class);
            int resId = 0;
            if(type.equalsIgnoreCase("Mini")){
                resId = PushNotifier.getResourceId(context, "layout", "appice_sdk_inappminiview");
            }else if(type.equalsIgnoreCase("Header")){
                resId = PushNotifier.getResourceId(context, "layout", "appice_sdk_inappheaderview");
            }else if(type.equalsIgnoreCase("Footer")){
                resId = PushNotifier.getResourceId(context, "layout", "appice_sdk_inappfooterview");
            }
            if(topImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                topImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                i.putExtra("cmpimg1", byteArray);
            }
            if(bottomImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bottomImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                i.putExtra("cmpimg2", byteArray);
            }
            i.putExtra("cmpid", campaignId);
            i.putExtra("cmpdata", campaignData);
            i.putExtra("resid", resId);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }catch (SecurityException se){

        }catch (Exception ex){

        }
    }

    /**
     * Uses the same extras keys as the in-app views. The rating questions travel under cmpdata,
     * and the logo and background images travel as cmpimg1 and cmpimg2. Failures are printed
     * rather than dropped silently.
     */
    public static void startRatingView(Context context, String campaignId, String questions, Bitmap logoImg, Bitmap backImg){
        try{
            Intent intent = new Intent(context, UIEeventsHandler.class);
            int resId = PushNotifier.getResourceId(context, "layout", "appice_sdk_ratingview");


            if(logoImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                logoImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                intent.putExtra("cmpimg1", byteArray);
            }
            if(backImg != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                backImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                intent.putExtra("cmpimg2", byteArray);
            }
            intent.putExtra("cmpid", campaignId);
            intent.putExtra("cmpdata", questions);
            intent.putExtra("resid", resId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (SecurityException se){
            se.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sends no images, only the campaign id, the questions under cmpdata and the survey layout id.
     */
    public static void startSurveyView(Context context, String campaignId, String questions){
        try{
            Intent i = new Intent(context, UIEeventsHandler.class);
            int resId = PushNotifier.getResourceId(context, "layout", "appice_sdk_inappsurveyview");
            i.putExtra("cmpid", campaignId);
            i.putExtra("cmpdata", questions);
            i.putExtra("resid", resId);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }catch (SecurityException se){

        }catch (Exception ex){

        }
    }

    /**
     * Measures the data partition when isInternal is true, otherwise primary external storage. On
     * failure availableBytes stays -1, and -1/1024 is 0 in integer division, so an error reads the
     * same as a full disk. The long-valued StatFs methods exist from API 18; NoSuchMethodError is
     * caught for older runtimes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getStorageAvailableKb(boolean isInternal){
        long availableBytes = -1;
        try {
            String storage = null;
            if (isInternal) {
                storage = Environment.getDataDirectory().getPath();
            } else {
                storage = Environment.getExternalStorageDirectory().getPath();
            }
            StatFs statFs = new StatFs(storage);
            // Example: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, returned as
            // 4,000,000 KB.
            availableBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        }catch (NoSuchMethodError error){

        }catch (Exception ex){

        }
        return availableBytes/1024;
    }

    /**
     * Same partition choice and failure result as getStorageAvailableKb: a failed query gives
     * -1/1024, which is 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getStorageTotalKb(boolean isInternal){
        long totalBytes = -1;
        try{
            String storage = null;
            if (isInternal) {
                storage = Environment.getDataDirectory().getPath();
            } else {
                storage = Environment.getExternalStorageDirectory().getPath();
            }
            StatFs statFs = new StatFs(storage);
            totalBytes = statFs.getTotalBytes();
        }catch (NoSuchMethodError error){

        }catch (Exception ex){

        }
        return  totalBytes/1024;
    }

    /**
     * mode 0 returns available, 1 total and 2 used memory in KB; any other mode returns 0. From
     * API 16 the figures are device-wide, from ActivityManager.MemoryInfo. Below that they
     * describe only this process's Java heap, from Runtime. If the query fails, every mode yields
     * 0, since used starts at -1 and -1/1024 is 0. Example: totalMem of 4,294,967,296 bytes gives
     * 4,194,304 for mode 1.
     */
    public static long getMemoryKb(int mode, Context context){
        long availableKb = 0;
        long totalKb = 0;
        long usedKb = -1;
        try{
            // for memory stats
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                availableKb = mi.availMem;
                totalKb = mi.totalMem;
                usedKb = mi.totalMem - mi.availMem;
            }else {
                Runtime runtime = Runtime.getRuntime();
                availableKb = runtime.freeMemory();
                totalKb = runtime.totalMemory();
                usedKb = totalKb - availableKb;
            }
        }catch(Exception ex){

        }
        if(mode == 0){
            return availableKb/1024;
        }else if(mode == 1){
            return totalKb/1024;
        }else if(mode == 2){
            return usedKb/1024;
        }
        return 0;
    }

    // WifiManager hides isWifiApEnabled, so it is looked up by reflection
    public static boolean isWifiHotspotEnabled(Context context){
        boolean isEnabled = false;
        try{
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getDeclaredMethods sees only methods declared on the runtime class itself, not
            // inherited ones. A failed invoke moves on to any other method of the same name, then
            // falls back to false. A null result fails on unboxing and is caught, giving false.
            Method[] methods = wifiManager.getClass().getDeclaredMethods();
            for (Method method: methods) {
                if (method.getName().equals("isWifiApEnabled")) {
                    try {
                         return (Boolean) method.invoke(wifiManager);
                    } catch (IllegalArgumentException e) {

                    } catch (IllegalAccessException e) {

                    } catch (InvocationTargetException e) {

                    }
                }
            }
        }catch (Exception ex){

        }
        return isEnabled;
    }

    /**
     * Returns the entries of newJson that are absent from oldJson or differ from it; keys present
     * only in oldJson are never reported. A null or empty oldJson returns the newJson reference
     * itself. Example: old {"a":1,"b":{"c":2,"d":3}} and new {"a":1,"b":{"c":2,"d":4},"e":true}
     * give {"b":{"d":4},"e":true}.
     */
    public static JSONObject diffJson(JSONObject oldJson, JSONObject newJson){
        JSONObject diff = new JSONObject();
        try{
            if(oldJson == null || oldJson.length() <= 0){
                diff = newJson;
            }else {
                Iterator<?> keys = newJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (oldJson.has(key)) {


                        Object value1 = newJson.get(key);
                        // Dispatch is on the exact class of the new value, and the old value is
                        // coerced through the matching getter. If that getter cannot coerce the
                        // old value, the outer catch ends the whole walk and the diff built so far
                        // is returned. A value of any other class, such as JSONObject.NULL,
                        // matches no branch and is never reported.
                        if(value1.getClass()== String.class){
                            if(!((String) value1).equals(oldJson.getString(key))){
                                diff.put(key, newJson.get(key));
                            }
                        }else if(value1.getClass()== Long.class){
                            if(!(((Long)value1).longValue() == oldJson.getLong(key))){
                                diff.put(key, newJson.get(key));
                            }
                        }else if(value1.getClass()== Integer.class){
                            if(!(((Integer)value1).intValue() == oldJson.getInt(key))){
                                diff.put(key, newJson.get(key));
                            }
                        }else if(value1.getClass()== Float.class){
                            // The float is widened to double before comparing, so a float whose
                            // value is not exactly representable may compare unequal with the
                            // stored double.
                            if(!(((Float)value1).floatValue() == oldJson.getDouble(key))){
                                diff.put(key, newJson.get(key));
                            }
                        }else if(value1.getClass()== Double.class){
                            if(!(((Double)value1).doubleValue() == oldJson.getDouble(key))) {
                                diff.put(key, newJson.get(key));
                            }
                        }else if(value1.getClass()== Boolean.class){
                            if(!(((Boolean)value1).booleanValue() == oldJson.getBoolean(key))) {
                                diff.put(key, newJson.get(key));
                            }
                        }else if(value1.getClass() == JSONArray.class){
                            try{
                                JSONArray jArr1 = (JSONArray)value1;
                                JSONArray jArr2 = oldJson.getJSONArray(key);
                                if(jArr1 != null && jArr2 != null){
                                    // Arrays are never compared element by element: a length
                                    // change counts as a difference, and otherwise the two
                                    // serialised texts are compared without regard to letter case.
                                    if(jArr1.length() != jArr2.length()){
                                        diff.put(key, jArr1);
                                    }else{
                                        if(!jArr1.toString().equalsIgnoreCase(jArr2.toString())){
                                            diff.put(key, jArr1);
                                        }
                                    }
                                }
                            }catch (Exception ex){

                            }
                        }else if(value1.getClass() == JSONObject.class){
                            try{
                                JSONObject json1 = (JSONObject)value1;
                                JSONObject json2 = oldJson.getJSONObject(key);
                                if(json1 != null && json2 != null){
                                    // Recursion keeps the (old, new) argument order, so only the
                                    // changed sub-keys are nested under key. An empty old
                                    // sub-object makes the recursion return the whole new
                                    // sub-object.
                                    JSONObject diff1 = diffJson(json2, json1);
                                    if(diff1 != null && diff1.length() > 0){
                                        diff.put(key, diff1);
                                    }
                                }
                            }catch (Exception ex){

                            }
                        }

                    } else {
                        diff.put(key, newJson.get(key));
                    }
                }
            }
        }catch (Exception ex){

        }
        return diff;
    }

    public static void debugLog(String dataStr){
        try{
            // Everything before the first "zipdata" is dropped before writing. A null dataStr
            // throws inside the try and nothing is written.
            if(dataStr.contains("zipdata")){
                dataStr = dataStr.substring(dataStr.indexOf("zipdata"));
            }
            DebugLog.write(dataStr);
        }catch (Exception ex){

        }
    }

    /**
     * cpuABI starts empty, so the lookup always runs. It returns the primary ABI when it is
     * non-empty, otherwise the secondary one, which may itself be empty.
     */
    public static String getCpuAbi() {
        String cpuABI = "";
        try{
            if (cpuABI == null || cpuABI.length() <= 0) {
                cpuABI = Build.CPU_ABI;
                String cpuABI2 = Build.CPU_ABI2;
                if (cpuABI != null && cpuABI.length() > 0) {
                    return cpuABI;
                }

                return cpuABI2;
            }
        }catch (Exception ex){

        }
        return cpuABI;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The result is the current epoch milliseconds, a hyphen, then a random 36-character UUID, so
     * ids from one device sort roughly by creation time.
     */
    public static String generateUniqueId() {
        String uid = "";
        try{
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        }catch (Exception ex){
        }
        return uid;
    }

    /**
     * x and y are screen coordinates, compared with each leaf's getLocationOnScreen rectangle. The
     * search is depth-first in child index order, and the first match wins. A ViewGroup is never
     * returned itself, and a hit found inside one is accepted only if it isShown. A leaf child is
     * matched without a visibility check. Example: a leaf at (100,200) sized 50x40 covers x 100 to
     * 149 and y 200 to 239, since Rect.contains excludes the right and bottom edges. The result is
     * null when nothing matches.
     */
    public static View findViewAt(ViewGroup viewGroup, int x, int y) {
        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if(child instanceof ViewGroup) {
                View viewp = findViewAt((ViewGroup) child, x, y);
                if(viewp != null && viewp.isShown()){
                    return viewp;
                }
            }else {
                int location[] = new int[2];
                child.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
                if (rect.contains(x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

    public static boolean isScreenOn(Context context){
        // Defaults to true, so a missing PowerManager or an exception reports the screen as on.
        boolean isScreenOn = true;
        try{
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(powerManager != null){
                // API 21 and below use isScreenOn; later versions use isInteractive.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                    isScreenOn = powerManager.isScreenOn();
                }else {
                    isScreenOn = powerManager.isInteractive();
                }
            }
        }catch (Exception ex){

        }
        return isScreenOn;
    }

    /**
     * The first successful lookup is cached, and later calls return it whatever context they pass.
     * A null context before anything is cached returns null. GET_META_DATA makes the manifest
     * meta-data available on the result.
     */
    public static ApplicationInfo getCachedApplicationInfo(Context context) {

        try {
            if (applicationInfo == null && context != null) {

                applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
            }
        }catch (Exception ex){

        }

        return applicationInfo;
    }

    /**
     * Returns null for a null bundle, on API below 21, or on any exception. Values of unsupported
     * types, including nulls, are dropped rather than failing the whole copy. A nested plain
     * Bundle is dropped too, since only PersistableBundle is accepted.
     */
    public static PersistableBundle toPersistableBundle (Bundle bundle) {
        try {
            if (bundle == null)
                return null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return null;

            PersistableBundle persistableBundle = new PersistableBundle();
            for (String key : bundle.keySet()) {

                // Check if the value is persistable
                Object object = bundle.get(key);
                if (isPersistableType(object)) {
                    putBundleValue(persistableBundle, key, object);
                }

            }

            return persistableBundle;
        }catch (Exception ex){

        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPersistableType (Object value) {
        try{
            return value instanceof PersistableBundle
                    || value instanceof Integer
                    || value instanceof int[]
                    || value instanceof Long
                    || value instanceof long[]
                    || value instanceof Double
                    || value instanceof double[]
                    || value instanceof String
                    || value instanceof String[]
                    || value instanceof Boolean
                    || value instanceof boolean[];
        }catch (Exception ex){

        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void putBundleValue (BaseBundle bundle, String key, Object object) {
        try{
            if (object == null)
                throw new IllegalArgumentException("Unable to determine type of null values");

            else if (object instanceof Integer)
                bundle.putInt(key, (int) object);

            else if (object instanceof int[])
                bundle.putIntArray(key, (int[]) object);

            else if (object instanceof Long)
                bundle.putLong(key, (long) object);

            else if (object instanceof long[])
                bundle.putLongArray(key, (long[]) object);

            else if (object instanceof Double)
                bundle.putDouble(key, (double) object);

            else if (object instanceof double[])
                bundle.putDoubleArray(key, (double[]) object);

            else if (object instanceof String)
                bundle.putString(key, (String) object);

            else if (object instanceof String[])
                bundle.putStringArray(key, (String[]) object);

            else if (object instanceof Boolean)
                bundle.putBoolean(key, (boolean) object);

            else if (object instanceof boolean[])
                bundle.putBooleanArray(key, (boolean[]) object);

            else if (object instanceof PersistableBundle)
                ((PersistableBundle) bundle).putPersistableBundle(key, (PersistableBundle) object);

            else
                throw new IllegalArgumentException("Objects of type "
                        + object.getClass().getSimpleName()
                        + " can not be put into a "
                        + BaseBundle.class.getSimpleName());
        }catch (Exception | NoSuchMethodError ex){

        }
    }
}
