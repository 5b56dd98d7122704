/*
 * Keeps the ad library's process-wide state in one lazily created singleton: the device
 * identifier, user agent, carrier and locale that go into every server request, the active manager
 * core, and the parsed AdConfig. attach registers the first core as the active manager and runs
 * initialize, which starts the one-time advertising-ID fetch and sets up the user agent and the
 * image loader. Config for a media key flows from loadSavedConfig or loadConfigWithCheck, which
 * reuse the copy saved in the "com.adlibr" SharedPreferences while it is fresh, to requestConfig
 * and parseConfig, which fetch, parse and save a new one and report through Handler messages.
 * Start and exit interstitials and dialogs act only for the active core, and reset drops the
 * singleton after releasing the other shared managers.
 */
package com.rentanix.adlib.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.AdvertisingIdManager;
import com.rentanix.adlib.DeviceIdManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adlib.dlg.DialogManager;
import com.rentanix.adlib.exad.ExAdManager;
import com.rentanix.adlib.platform.interstitial.InterstitialLoader;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 애드립 광고 플랫폼 Class
 */
public class AdlibAdPlatform {
    /**
     * Lazily created singleton. reset() sets it back to null, so the next getInstance() builds a
     * fresh object, while code still holding the old reference keeps the old object's state.
     */
    public static AdlibAdPlatform instance = null;

    /**
     * Sent as the udid parameter. attach sets it from the saved GAID, and fetchGaid's background
     * task sets it to the advertising ID or, when that is null or empty, to the DeviceIdManager
     * device ID. It stays null until one of those runs, which is why the request builders check
     * it.
     */
    public String udid = null;

    /**
     * Filled once by initialize and reused in query parameters and landing URLs; null if it could
     * not be read.
     */
    public String userAgent = null;

    /**
     * Carrier name from TelephonyManager, read again on every initialize call; it keeps its old
     * value when the read throws.
     */
    public String networkOperatorName = null;

    /**
     * Holds the current locale's language code (for example "en"), overwritten on every
     * buildQueryParams call that has a context.
     */
    public String countryCode = null;

    /**
     * Cached by the first buildQueryParams call with a usable context and never refreshed
     * afterwards.
     */
    public String packageName = null;

    /**
     * Set true at the very start of fetchGaid, before the ID is known, so later initialize calls
     * skip fetchGaid and the version and device info setup.
     */
    public boolean started = false;

    /* handler gathering */
    public HashMap<String, Handler> handlers = new HashMap<String, Handler>();

    /**
     * The single active core. attach assigns it only while it is null, releaseManager clears it,
     * and isActiveManager compares against it by reference.
     */
    public AdlibManagerCore manager = null;

    /**
     * One-shot gate for the start interstitial: attach sets it true when a new manager becomes
     * active, and the delayed runnable in showStartInterstitial sets it false when the ad is
     * shown.
     */
    public boolean startAdEnabled = true;

    /**
     * Returns the live object, which each successful parseConfig replaces as a whole, so a caller
     * that keeps the returned reference keeps the older config.
     */
    public AdConfig getConfig() {
        return config;
    }

    /**
     * Starts as a default AdConfig and is swapped for a new instance by each parseConfig that
     * completes without an exception. A null xcommon is what openUrl and buildLandingUrl treat as
     * nothing parsed yet.
     */
    public AdConfig config = new AdConfig();

    public String customConfigUrl = null;

    /**
     * Creation is a plain null check with no synchronization.
     */
    public static AdlibAdPlatform getInstance() {
        if (instance == null)
            instance = new AdlibAdPlatform();
        return instance;
    }

    /**
     * 파라메터의 core 와 변수 manager 가 매칭될 때 변수 manager 를 NULL 처리함.
     * @param core 해당 객체
     */
    public void releaseManager(AdlibManagerCore core) {
        // Compared by reference, so releasing a stale core does not clear a newer active manager.
        if (manager != null && manager == core) {
            manager = null;
        }
    }

    /**
     * 사용자의 UDID값
     * @return udid
     */
    public String getUdid() {
        return udid;
    }

    /**
     * fetchGaid 함수 콜 전엔 기본값 false
     * fetchGaid 함수 콜 후엔 이 값을 true로 세팅함.
     * @return started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Fetches the GAID if that has not been done yet, gathers the user agent and the
     * network operator name, and sets up the image loader if it is not initialized yet.
     * @param context Context
     */
    public void initialize(Context context) {
        // Runs on every call, unlike the one-time block below.
        DialogManager.getInstance().init();

        // Goes through getInstance(), which after reset() can be a different object than this one.
        // The block runs once per instance because fetchGaid sets started.
        if (!getInstance().isStarted()) {
            getInstance().fetchGaid(context);

            AdlibConfig.getInstance().initVersionInfo(context);

            AdlibConfig.getInstance().initDeviceInfo(context);
        }

        try {
            if (context != null && (userAgent == null)) {
                // From API 17 the default user agent can be read without a view. Older releases
                // need a throwaway WebView, which is destroyed right after its settings are read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    userAgent = WebSettings.getDefaultUserAgent(context);
                } else {
                    WebView webView = new WebView(context);
                    userAgent = webView.getSettings().getUserAgentString();
                    webView.destroy();
                }
            }
        } catch(Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }

        try {
            // ImageLoader is a library-wide singleton, so it is configured only once per process;
            // later calls leave the first configuration in place.
            if (context != null && !ImageLoader.getInstance().isInited()) {
                File cacheDir = null;
                try {
                    // The cache path is the files dir plus "/com.adlibr/image". If the directory
                    // cannot be created, or any step throws, the library's own cache directory is
                    // used instead.
                    String filePath = getDataPath(context) + "/image";
                    File dir = new File(filePath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    if (dir.exists()) {
                        cacheDir = dir;
                    } else {
                        cacheDir = StorageUtils.getCacheDirectory(context);
                    }
                } catch (Exception e) {
                    cacheDir = StorageUtils.getCacheDirectory(context);
                }

                // Images are cached both in memory and on disk, and the unlimited disk cache does
                // not evict by size.
                DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();
                ImageLoaderConfiguration mConfig = new ImageLoaderConfiguration.Builder(context)
                        .defaultDisplayImageOptions(mOptions)
                        .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
                        .build();
                ImageLoader.getInstance().init(mConfig);
            }
        } catch(Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }

        /* Get the network operator name. */
        try {
            // A null context throws here and is silently caught, leaving networkOperatorName
            // unchanged. The two country-ISO reads only feed debug logs.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            networkOperatorName = telephonyManager.getNetworkOperatorName();
            LogUtil.getInstance().debug(getClass(), "getNETWORKCountryIso:" + telephonyManager.getNetworkCountryIso());
            LogUtil.getInstance().debug(getClass(), "getSimCountryIso:" + telephonyManager.getSimCountryIso());
        } catch (Exception e) {
        }
    }

    /**
     * 인터넷 연결이 가능한 상태인지 체크한다.
     */
    public boolean isNetworkAvailable(Context context) {
        // Returns true as soon as an active NetworkInfo exists, without asking whether it is
        // connected. Any failure, including a null context, gives false.
        try {
            ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cManager.getActiveNetworkInfo();
            if(ni != null)
                return true;
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
        return false;
    }

    /**
     * Stricter than isNetworkAvailable because it also requires NetworkInfo.isConnected().
     */
    public boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cManager.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
        return false;
    }

    /**
     * 화면 높이(px), 실패시 0
     */
    public int getScreenHeight(Context context) {
        // The cast requires an Activity. Any other Context throws ClassCastException, which is
        // caught here, and the result is 0.
        int deviceHeigth = 0;
        try {
            deviceHeigth = ((Activity)context).getResources().getDisplayMetrics().heightPixels;
        } catch(Exception e) {
        }
        return deviceHeigth;
    }

    /**
     * 화면 너비(px), 실패시 0
     */
    public int getScreenWidth(Context context) {
        // Same Activity cast and 0 fallback as getScreenHeight.
        int deviceWidth = 0;
        try {
            deviceWidth = ((Activity)context).getResources().getDisplayMetrics().widthPixels;
        } catch(Exception e) {
        }
        return deviceWidth;
    }

    /**
     * 목적 : config 데이터를 받았는지 여부 체크
     *
     * @return boolean
     * 지정한 미디어 키의 config 데이터를 받았는지 여부 확인하여 true/false 리턴
     */
    public boolean isConfigInitialized(Context context, String mediaKey) {
        // parseConfig writes this flag under "config_initialized|" + mediaKey. It is false when
        // the key was never parsed or when context or mediaKey is null.
        return getPrefBoolean(context, "config_initialized", mediaKey);
    }

    public void attach(AdlibManagerCore core, Context context) {
        // The saved GAID (raw key "gaid", written by fetchGaid) is restored into udid on every
        // attach, even when another manager is already active.
        String gaid = getPrefString(context, "gaid");
        if (gaid != null && !gaid.equals(""))
            udid = gaid;
        // Only a core that attaches while no manager is active becomes the manager; it also
        // re-arms the start interstitial and runs initialize. Later cores are ignored until
        // releaseManager clears the slot.
        if (manager == null) {
            manager = core;
            startAdEnabled = true;
            initialize(context);
        }
    }

    /**
     * 목적 : MD5 값을 구한다
     *
     * @param input String
     *            MD5로 바꿀 값
     * @return String
     * MD5 값을 리턴한다
     */
    public String md5(String input) {

        String md5 = null;

        try {

            // Create Hash Of Bytes From Input String.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. A null input throws NullPointerException
            // out of this method, because only NoSuchAlgorithmException is caught.
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 256 forces a three-digit hex string, and dropping its first digit leaves
                // two digits with a leading zero. Byte 0x0A gives 10 + 256 = 266, then "10a", then
                // "0a". A 16-byte digest therefore yields 32 characters.
                hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 256, 16).substring(1));
            }

            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {

            // After this, null is returned.
            e.printStackTrace();

        }

        return md5;

    }

    /**
     * 목적 : SharedPreference에 데이터 저장하기
     *
     * @param key
     *            String - 키값
     * @param value
     *            String - 데이터
     */
    public void savePreference(Context context, String key, String value) {
        // Unlike the savePref* methods, this stores under the raw key with no group prefix; the
        // two-argument getPrefString is its reader.
        if (context == null || key == null)
            return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following read in this process already sees the value.
            editor.apply();
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }

    }

    /**
     * 시작 전면광고를 500ms 지연 후 노출하고, 이후 다시 노출되지 않도록 플래그를 끈다.
     */
    public void showStartInterstitial(final AdlibManagerCore core, final Context context) {
        try {
            // Only the active manager may show it, and only while the one-shot flag is still set.
            if (!this.isActiveManager(core) || !startAdEnabled) {
                return;
            }

            // The cast assumes an AdlibManager; any other core throws ClassCastException, which
            // the outer catch swallows. When the start interstitial is off, the core's
            // handleStartAd takes over instead.
            if (((AdlibManager)core).isStartInterstitialEnabled()) {
                if (DialogManager.getInstance().isEnabled("@start")) {
                    // new Handler() binds to the calling thread's Looper, so the runnable runs on
                    // that thread 500 ms later. Called from a thread without a Looper, it throws
                    // and nothing is shown.
                    Handler delaytimeHandler = new Handler();
                    delaytimeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared here, so later calls return early until attach re-arms the
                            // flag for a new manager.
                            startAdEnabled = false;
                            InterstitialLoader iad = new InterstitialLoader(context, core, false, true);
                            iad.show("@start");

                            LogUtil.getInstance().debug(getClass(), "showStartIntersitialAd");
                        }
                    }, 500);
                }
            } else {
                ((AdlibManager)core).handleStartAd();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 애드립 서버로 전송할 기본 파라메터값을 만들어줌.
     * @param context Context
     * @return build Uri.Builder
     */
    public Uri.Builder buildQueryParams(Context context) {
        // udid, agent, cc, bn and tm are left out while unknown, whereas ver, ty, mo, br and os
        // are always present.
        Uri.Builder build = new Uri.Builder();
        if (this.udid != null)
            build.appendQueryParameter("udid", this.udid);
        build.appendQueryParameter("ver", AdlibConfig.getInstance().getAdlibSDKVersion());
        if (this.userAgent != null)
            build.appendQueryParameter("agent", this.userAgent);

        if (context != null) {
            try {
                // The language is re-read on each call so that a locale change reaches the next
                // request, while packageName is read only while still null. If this throws, the
                // earlier values are kept.
                this.countryCode = context.getResources().getConfiguration().locale.getLanguage();
                if (this.packageName == null) this.packageName = context.getPackageName();
            } catch (Exception e) {

            }
        }
        if (this.countryCode != null) build.appendQueryParameter("cc", this.countryCode);

        build.appendQueryParameter("ty", "A");
        build.appendQueryParameter("mo", Build.MODEL);
        build.appendQueryParameter("br", Build.BRAND);
        build.appendQueryParameter("os", Build.VERSION.RELEASE);
        if (this.packageName != null) build.appendQueryParameter("bn", this.packageName);
        if (this.networkOperatorName != null) {
            build.appendQueryParameter("tm", networkOperatorName);
        }
        return build;
    }

    /**
     * 시작 다이얼로그 노출
     */
    public void showStartDialog(final AdlibManagerCore core, final Context context) {
        // Only the active manager may trigger loading. DialogManager.load reports back through
        // this handler, and only message code 10 leads to showing the "@start" dialog. The handler
        // binds to the calling thread's Looper.
        if (this.isActiveManager(core)) {
            DialogManager.getInstance().load(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 10) {
                        boolean ret = ((AdlibManager) core).showDialog(context, "@start");
                        LogUtil.getInstance().debug(getClass(), "showStartDialog : " + ret);
                    }
                }
            });
        }
    }

    /**
     * DP를 Pixel 단위로 변환필요시 사용.
     * @param context Context
     * @param dp value
     * @return 변환된 Pixel값
     */
    public int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * PX를 dp로 변환시 사용
     * @param context Context
     * @param px value
     * @return 변환된 DP값
     */
    public int pxToDp(Context context, int px) {
        float value = px / context.getResources().getDisplayMetrics().density;
        // Truncates rather than rounds: 28 px at density 2.75 is 10.18, which is returned as 10.
        return (int)value;
    }

    /**
     * 전달받은 대상 child가 유일하도록 나머지 child는 remove
     * @param tobe 남길 뷰
     * @param thiz 부모뷰
     * @return 남긴여부
     */
    public boolean detachSiblings(View tobe, ViewGroup thiz) {
        // Children to remove are collected first and destroyed afterwards, because destroyView
        // removes each one from thiz and would shift the indices during the loop.
        int count = thiz.getChildCount();
        ArrayList<View> target = new ArrayList<View>();
        boolean found = false;

        for (int x = 0; x < count; x++) {
            View child = thiz.getChildAt(x);

            if (child != null) {
                if (child != tobe)
                    target.add(child);
                else
                    found = true;
            }
        }
        for (int x = 0; x < target.size(); x++) {
            destroyView(target.get(x));
        }
        target.clear();
        // If tobe is not a child of thiz, every child is still removed, false is returned, and
        // tobe's visibility is left as it was.
        if (found)
            tobe.setVisibility(View.VISIBLE);
        return found;
    }

    public String getDataPath(Context context) {
        // Directory under the app's private files dir, which initialize uses for the image cache.
        String basePath = context.getFilesDir().getAbsolutePath();
        return basePath + "/com.adlibr";
    }

    /**
     * config 정보가 없으면 저장된 config를 불러온 뒤 url을 외부로 연다.
     * @return 성공 여부
     */
    public boolean openUrl(Context context, String url, String key, int type, int prod, int svc) {
        boolean result = false;
        try {
            // When nothing has been parsed yet, the saved config for key is loaded first, so
            // config is populated before the URL opens. A null key throws here, the outer catch
            // swallows it, and false is returned without opening anything.
            if (config.xcommon == null) {
                String data = "";
                if (!key.equals(""))
                    data = getPrefString(context, "config_data", key);

                // Missing or unparseable saved data leaves config as it was, and the URL is still
                // opened.
                if (!data.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(data);
                        getInstance().parseConfig(context, jsonObj, key, null);
                    } catch (JSONException e) {
                    }
                }
            }

            Uri landingUri = Uri.parse(url);
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK allows starting an activity from a non-Activity context such
            // as an application context. If no app handles the URI, startActivity throws and false
            // is returned.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(landingUri);
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 목적 : SharedPreference에 데이터 가져오기 - Long Type
     */
    public long getPrefLong(Context context, String group, String key) {
        // Reads "group|key" and returns 0 when any argument is null, the entry is absent, or the
        // read throws.
        synchronized (this) {
            if (context == null || group == null || key == null)
            {
                return 0;
            }

            try {
                return context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).getLong(group + "|" + key, 0);
            } catch (Exception e) {
                LogUtil.getInstance().printException(getClass(), e);
            }
        }

        return 0;
    }

    /**
     * 목적 : 뷰를 완전히 해제시킨다
     **/
    public void destroyView(View tobe) {
        LogUtil.getInstance().info(AdlibAdPlatform.class, "destroyView:" + tobe);

        if (tobe != null) {
            try {
                // The view is hidden and detached from its parent before destroy is invoked.
                tobe.setVisibility(View.GONE);
                ViewGroup parent = (ViewGroup) tobe.getParent();
                if (parent != null) {
                    parent.removeView(tobe);
                }
                // Reflection finds any public no-argument destroy(), such as WebView.destroy().
                // Views without one throw NoSuchMethodException, which is caught, so they are only
                // detached.
                Method method = tobe.getClass().getMethod("destroy");
                method.invoke(tobe);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 목적 : SharedPreference에 데이터 가져오기 - Boolean Type
     */
    public boolean getPrefBoolean(Context context, String group, String key) {
        // Reads "group|key" and returns false for null arguments, a missing entry or a read
        // failure.
        synchronized (this) {
            if (context == null || group == null || key == null)
            {
                return false;
            }

            try {
                return context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).getBoolean(group + "|" + key, false);
            } catch (Exception e) {
                LogUtil.getInstance().printException(getClass(), e);
            }
        }

        return false;
    }

    /**
     * 종료 전면광고
     */
    public void showEndInterstitial(final AdlibManagerCore core, final Context context) {

        try {
            if (!this.isActiveManager(core)) {
                return;
            }

            boolean bShowAd = false;
            // Runs only while the Activity is finishing; a non-Activity context throws
            // ClassCastException and nothing happens. The "@exit" interstitial is attempted only
            // if DialogManager enables that slot.
            if (((Activity) context).isFinishing()) {
                if (DialogManager.getInstance().isEnabled("@exit")) {
                    bShowAd = ((AdlibManager)core).showInterstitial("@exit");
                    LogUtil.getInstance().debug(getClass(), "showEndInterstitialAd : " + bShowAd);
                }

                // 종료 전면광고가 뜨지 않는경우
                if (!bShowAd) {
                    // reset() drops the singleton and releases AdlibConfig, DialogManager and
                    // ExAdManager. When the interstitial is shown, this method does not reset.
                    reset();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * click url이 설정되어 있으면 landing url을 감싸는 형식으로 URL 재구성
     * @return 재구성된 url, 아니면 전달받은 url
     */
    public String buildLandingUrl(Context context, String url, String key, int type, int prod, int svc) {
        try {
            // Same lazy load of the saved config as in openUrl. It is needed here because clickUrl
            // comes from the parsed xcommon section.
            if (config.xcommon == null) {
                String data = "";
                if (!key.equals(""))
                    data = getPrefString(context, "config_data", key);

                if (!data.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(data);
                        getInstance().parseConfig(context, jsonObj, key, null);
                    } catch (JSONException e) {
                    }
                }
            }

            // Without a click URL, with a null key, or when any step throws, the original url is
            // returned unchanged.
            if (config.clickUrl != null && !config.clickUrl.equals("") && key != null) {
                // The result has the form clickUrl + "?key=K&udid=...&landing=...", with the
                // original url encoded as the last parameter. agent, mo, tm and landing go through
                // URLEncoder, while the other values are appended as they are. Unlike
                // buildQueryParams, this adds type, prod and svc and leaves out br.
                String landingUrl = config.clickUrl + "?";
                landingUrl += "key=" + key;
                landingUrl += "&udid=" + udid;
                landingUrl += "&ver=" + AdlibConfig.getInstance().getAdlibSDKVersion();
                if (userAgent != null)
                    landingUrl += "&agent=" + URLEncoder.encode(userAgent, "utf-8");

                landingUrl += "&cc=" + context.getResources().getConfiguration().locale.getLanguage();
                landingUrl += "&ty=A";
                landingUrl += "&mo=" + URLEncoder.encode(Build.MODEL, "utf-8");
                landingUrl += "&os=" + Build.VERSION.RELEASE;
                landingUrl += "&bn=" + context.getPackageName();
                if (networkOperatorName != null)
                    landingUrl += "&tm=" + URLEncoder.encode(networkOperatorName, "utf-8");

                landingUrl += "&type=" + type;
                landingUrl += "&prod=" + prod;
                landingUrl += "&svc=" + svc;
                landingUrl += "&landing=" + URLEncoder.encode(url, "utf-8");
                LogUtil.getInstance().debug(getClass(), "paringUrl : " + landingUrl);

                return landingUrl;
            }
        } catch (Exception e) {

        }

        return url;
    }

    /**
     * 종료 팝업광고
     */
    public void showEndDialog(final AdlibManagerCore core, final Context context) {
        try {
            if (!this.isActiveManager(core)) {
                return;
            }

            boolean bShowAd = false;
            // Runs only while the Activity is finishing. Unlike showEndInterstitial, it does not
            // check DialogManager first and never calls reset().
            if (((Activity) context).isFinishing()) {
                bShowAd = ((AdlibManager)core).showDialog(context, "@exit");
                LogUtil.getInstance().debug(getClass(), "showEndDialog : " + bShowAd);
            }
        } catch(Exception e) {

        }
    }

    /**
     * 목적 : Config Data를 받기 위한 Request URL을 Setting한다
     *
     * @param url
     *            String - 서버 URL
     */
    public void setCustomConfigUrl(String url) {
        customConfigUrl = url;
    }

    public void reset() {
        // Fields of this object, including manager and config, are not cleared, so anything still
        // holding this reference keeps them.
        AdlibConfig.getInstance().release();

        /* Release Dialog */
        DialogManager.getInstance().release();

        ExAdManager.getInstance().release();

        /* Release Global Instance */
        instance = null;
    }

    /**
     * Config 파일을 파싱해서 adConfig Instance에 담아줌
     * @param context Context
     * @param jObject JSONObject
     * @param key 해당하는 KEY
     * @param core AdlibManagerCore
     */
    public void parseConfig(Context context, JSONObject jObject, String key, AdlibManagerCore core) {
        // A fresh AdConfig is filled and swapped into config only after every section parses; if
        // any getter throws, the previous config stays in place. Sections absent from jObject
        // leave the new object's defaults.
        AdConfig adConfig = new AdConfig();
        try {
            // Parse time in milliseconds. requestConfig stores it as config_data_utime, the base
            // of the loaders' freshness check.
            adConfig.updateDate = new Date().getTime();

            if (!jObject.isNull("xcommon")) {
                adConfig.xcommon = jObject.getJSONObject("xcommon");

                if (!adConfig.xcommon.isNull("config_url"))
                    adConfig.configUrl = adConfig.xcommon.getString("config_url");

                if (!adConfig.xcommon.isNull("click_url"))
                    adConfig.clickUrl = adConfig.xcommon.getString("click_url");

                if (!adConfig.xcommon.isNull("pkg_url"))
                    adConfig.xcommon.getString("pkg_url");

                if (!adConfig.xcommon.isNull("xad_date"))
                    adConfig.xadDate = adConfig.xcommon.getString("xad_date");
            }

            if (!jObject.isNull("xsmart")) {
                adConfig.xsmart = jObject.getJSONObject("xsmart");

                if (!adConfig.xsmart.isNull("request_url")) {
                    adConfig.smartRequestUrl = adConfig.xsmart.getString("request_url");
                }

                if (!adConfig.xsmart.isNull("demo_url")) {
                    adConfig.smartDemoUrl = adConfig.xsmart.getString("demo_url");
                }

                if (!adConfig.xsmart.isNull("banner_time")) {
                    adConfig.smartBannerTime = adConfig.xsmart.getInt("banner_time");
                }

                if (!adConfig.xsmart.isNull("half_time")) {
                    adConfig.smartHalfTime = adConfig.xsmart.getInt("half_time");
                }
            }

            if (!jObject.isNull("xpreload")) {
                JSONObject jObj = jObject.getJSONObject("xpreload");
                if (!jObj.isNull("interval"))
                    adConfig.preloadInterval = jObj.getInt("interval");
                if (!jObj.isNull("check"))
                    adConfig.preloadCheck = jObj.getInt("check");
                if (!jObj.isNull("display"))
                    adConfig.preloadDisplay = jObj.getInt("display");
            }

            if (!jObject.isNull("xschedule")) {
                adConfig.xschedule = jObject.getJSONObject("xschedule");

                if (!adConfig.xschedule.isNull("inters_use")) {
                    adConfig.intersUse = adConfig.xschedule.getInt("inters_use");
                }

                if (!adConfig.xschedule.isNull("banner_use")) {
                    adConfig.bannerUse = adConfig.xschedule.getInt("banner_use");
                }

                if (!adConfig.xschedule.isNull("half_use")) {
                    adConfig.halfUse = adConfig.xschedule.getInt("half_use");
                }

                if (!adConfig.xschedule.isNull("inters_daily_freq")) {
                    // Only the exact string "Y" enables it; any other value sets false.
                    adConfig.intersDailyFreq = adConfig.xschedule.getString("inters_daily_freq").equals("Y");
                }
            }

            // core receives the same instance as config, so both refer to one object.
            config = adConfig;
            if (core != null)
                core.setAdConfig(adConfig);
        } catch(Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
        // Written even when parsing failed, so isConfigInitialized reports that a parse was
        // attempted for this key, not that it succeeded.
        savePrefBoolean(context, "config_initialized", key, true);
    }

    /**
     * Information from the server to get the config value.
     * @param context Context
     * @param key Media key
     * @param core AdlibManagerCore
     * @param h Handler
     * @param isSecondTime true when this request is a retry.
     */
    public void requestConfig(final Context context, final String key, final AdlibManagerCore core, final Handler h, final boolean isSecondTime) {
        LogUtil.getInstance().debug(AdlibAdPlatform.class, "===========requestConfig : " + key + ", udid : " + udid + ", isRetry : " + isSecondTime + "=============");
        try {
            // Returns early without messaging h, unlike loadConfigWithCheck, which reports an
            // empty key.
            if (key == null || key.equals("")) {
                return;
            }

            if (context == null) {
                return;
            }

            Uri.Builder b = getInstance().buildQueryParams(context);
            // buildQueryParams omits udid while it is null, so a fixed value is appended here to
            // keep the parameter present.
            if (udid == null) {
                b.appendQueryParameter("udid", "xxxxxxxxxx");
            }
            b.appendQueryParameter("key", key);

            // The last xad_date received is sent back as date on later requests.
            if (config != null) {
                if (config.xadDate != null)
                    b.appendQueryParameter("date", config.xadDate);
            }

            if (b.build().getEncodedQuery() == null || b.build().getEncodedQuery().equals("")) {
                LogUtil.getInstance().error(getClass(), "The config parameter is empty.");
                if (h != null)
                    h.sendMessage(Message.obtain(h, 1, "The config parameter is empty."));
                return;
            }

            // Bound to the main Looper, so response parsing, preference writes and messages to h
            // all happen on the main thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Transport errors reach h as code 1 together with the error text.
                        case 1: /* In Case of Receiving Error */
                            LogUtil.getInstance().debug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));

                            if (h != null) {
                                h.sendMessage(Message.obtain(h, 1, "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : "")));
                            }

                            break;

                        case 2: /* In Case of Receiving Successfully */
                        {

                            LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");

                            String responseStr = (String) msg.obj;
                            try {
                                /* Get the config information. */
                                JSONObject jObject = new JSONObject(responseStr);
                                // Protocol with h: code 2 with the data string on success, code 3
                                // asking the caller to retry on the first attempt, and code 1 with
                                // a reason otherwise.
                                if (jObject.getString("result").equals("0")) /* Normal */
                                {
                                    /* Get the data information. */
                                    if (!jObject.isNull("data")) {
                                        JSONObject jObj = jObject.getJSONObject("data");

                                        /* Parsing config data. */
                                        parseConfig(context, jObj, key, core);

                                        /* Get the config timeout */
                                        int timeout = 600;
                                        // interval stays at 600 when it is missing or not an int.
                                        // The loaders later clamp stored values outside 1 to 3600
                                        // back to 600.
                                        try {
                                            timeout = jObj.getInt("interval");
                                        } catch (Exception e) {

                                        }
                                        LogUtil.getInstance().debug(getClass(), "adConfig.updateDate : " + config.updateDate);
                                        /* Save the adlib config info. */
                                        savePrefString(context, "config_data", key, jObject.getString("data"));
                                        // The timestamp is config.updateDate, set by the
                                        // parseConfig call above when it completed.
                                        savePrefLong(context, "config_data_utime", key, config.updateDate);
                                        savePrefLong(context, "config_data_interval", key, timeout);

                                        // Success is reported to h only when a core is also given.
                                        // With core null, the config is still saved but h receives
                                        // no message.
                                        if (core != null && h != null) {

                                            /* If the schedule data exists, then do the process. */
                                            if (!jObj.isNull("xschedule"))
                                                core.setSchedule(jObj.getString("xschedule"));

                                            h.sendMessage(Message.obtain(h, 2, jObject.getString("data")));
                                        }
                                    } else // In Case of data is null
                                    {
                                        // A missing data object triggers one retry through code 3
                                        // on the first attempt; the retry reports code 1 instead.
                                        if (h != null && !isSecondTime) {
                                            h.sendEmptyMessage(3);
                                        } else if (h != null && isSecondTime) {
                                            h.sendMessage(Message.obtain(h, 1, "[Receive Data Null]"));
                                        }
                                    }

                                } else // In case of data is error
                                {
                                    if (h != null) {
                                        h.sendMessage(Message.obtain(h, 1, "[Receive Data Error]"));
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.getInstance().error(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                                // A parse failure follows the same rule as missing data: retry on
                                // the first attempt, fail on the second.
                                if (h != null && !isSecondTime) {
                                    h.sendEmptyMessage(3);
                                } else if (h != null && isSecondTime) {
                                    h.sendMessage(Message.obtain(h, 1, "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage()));
                                }
                            }
                        }
                        break;
                    }
                }
            };

            String configUrl = null;
            if (config != null)
                configUrl = config.getConfigUrl();
            if (isSecondTime)
                configUrl = null;

            // URL Request
            if (configUrl != null && !configUrl.equals("")) {
                new HttpRequest(handler).request(configUrl, b, HttpRequest.Method.POST);
            } else if (customConfigUrl != null && (customConfigUrl.startsWith("http://") || customConfigUrl.startsWith("https://"))) {
                new HttpRequest(handler).request(customConfigUrl, b, HttpRequest.Method.POST);
            } else {
                new HttpRequest(handler).request(ServerInfo.CONFIG_URL, b, HttpRequest.Method.POST);
            }
        } catch (Exception e) {
            // Exceptions thrown before the request is sent reach h as code 1 with no text.
            if (h != null) {
                h.sendEmptyMessage(1);
            }
            LogUtil.getInstance().error(AdlibAdPlatform.class, "[AdlibAdPlatform] e:" + e.toString() + ", msg:" + e.getMessage());
        }
    }

    /**
     * 목적 : GoogleAdvertising ID를 얻어온다. 얻지 못하면 기기 ID를 사용한다.
     */
    public void fetchGaid(final Context context) {
        // Set before the background task starts, so repeated initialize calls do not start a
        // second fetch.
        started = true;
        DeviceIdManager.getInstance().init(context);

        LogUtil.getInstance().debug(AdlibAdPlatform.class, DeviceIdManager.getInstance().getDeviceId());

        // The advertising ID is read in doInBackground, off the calling thread. udid keeps its old
        // value until the task finishes, so requests made meanwhile go without it or with the GAID
        // that attach restored.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                String gaid = AdvertisingIdManager.getInstance().getAdvertisingId(context);
                LogUtil.getInstance().debug(getClass(), gaid);
                // udid falls back to the device ID, but only a non-empty GAID is persisted under
                // "gaid" for attach to restore on a later run.
                if (gaid != null && !gaid.equals(""))
                    AdlibAdPlatform.this.udid = gaid;
                else {
                    AdlibAdPlatform.this.udid = DeviceIdManager.getInstance().getDeviceId();
                }

                //바로 업데이트처리한다.
                if (gaid != null && !gaid.equals("")) {
                    savePreference(context, "gaid", gaid);
                }
                return gaid;
            }
        }.execute();
    }

    /**
     * 목적 : SharedPreference에 데이터 저장하기 - Boolean Type
     */
    public void savePrefBoolean(Context context, String group, String key, boolean value) {
        // Stored as "group|key", for example "config_initialized|" + mediaKey. Null arguments are
        // ignored silently.
        if (context == null || group == null || key == null)
            return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).edit();
            editor.putBoolean(group + "|" + key, value);
            editor.apply();
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
    }

    /**
     * 목적 : SharedPreference에 데이터 저장하기 - Long Type
     */
    public void savePrefLong(Context context, String group, String key, long value) {
        // Used for config_data_utime in milliseconds and config_data_interval in seconds.
        if (context == null || group == null || key == null)
            return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).edit();
            editor.putLong(group + "|" + key, value);
            editor.apply();
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
    }

    /**
     * 목적 : SharedPreference에 데이터 저장하기
     */
    public void savePrefString(Context context, String group, String key, String value) {
        // Holds the raw data JSON under "config_data|" + mediaKey, which the loaders read back.
        if (context == null || group == null || key == null)
            return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).edit();
            editor.putString(group + "|" + key, value);
            editor.apply();
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
    }

    /**
     * 목적 : SharedPreference에 데이터 가져오기
     */
    public String getPrefString(Context context, String group, String key) {
        // Returns "" rather than null for null arguments, a missing entry or a read failure, so
        // callers can test the result with equals("").
        synchronized (this) {
            if (context == null || group == null || key == null)
            {
                return "";
            }

            try {
                return context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).getString(group + "|" + key, "");
            } catch (Exception e) {
                LogUtil.getInstance().printException(getClass(), e);
            }
        }

        return "";
    }

    /**
     * 목적 : SharedPreference에 데이터 가져오기
     */
    public String getPrefString(Context context, String key) {
        // Reads an ungrouped key as written by savePreference, with the same "" fallback.
        synchronized (this) {
            if (context == null || key == null) {
                return "";
            }

            try {
                return context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE).getString(key, "");
            } catch (Exception e) {
                LogUtil.getInstance().printException(getClass(), e);
            }
        }

        return "";
    }

    /**
     * SharedPreference에 저장해둔 Config Data로 초기화하고, 필요하면 서버에 다시 요청함
     */
    public void loadSavedConfig(final Context context, final String key, final AdlibManagerCore core) {
        try {
            if (key == null || key.equals("")) {
                return;
            }

            String data = "";
            if (!key.equals(""))
                data = getPrefString(context, "config_data", key);

            LogUtil.getInstance().debug(getClass(), key + " - saved config data : " + data);
            if (!data.equals("")) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // parseConfig hands the config to core, and the schedule is passed separately
                    // below. A null core makes the second block throw, and that exception is
                    // swallowed.
                    getInstance().parseConfig(context, jsonObj, key, core);
                } catch (JSONException e) {
                }

                try {
                    JSONObject jObject = new JSONObject(data);
                    /* If the schedule data exists, then do the process. */
                    if (!jObject.isNull("xschedule"))
                        core.setSchedule(jObject.getString("xschedule"));
                } catch (Exception e) {
                }
            }

            /* Get the last configured time and interval. */
            long lastConfigDataTime = getInstance().getPrefLong(context, "config_data_utime", key);
            long lastConfigInterval = getInstance().getPrefLong(context, "config_data_interval", key);
            // The interval is in seconds and is clamped: values at or below 0, or above 3600,
            // become 600.
            if (lastConfigInterval <= 0 || lastConfigInterval > 3600)
                lastConfigInterval = 600;

            if (!data.equals("") && lastConfigDataTime > 0) {
                // Saved data counts as fresh within the interval. With 600, data saved at time T
                // is reused until T + 600000 ms, and no request is sent.
                if (lastConfigDataTime > new Date().getTime() - lastConfigInterval * 1000) {
                    LogUtil.getInstance().debug(getClass(), "Already you got config information.");
                    return;
                } else
                    LogUtil.getInstance().debug(getClass(), "You need to get config information.");
            }

            // Handles only code 3, repeating the request once with isSecondTime true and no
            // handler, so the retry's outcome is not reported anywhere. The handler binds to the
            // calling thread's Looper.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 3: /* In case of getting config data is fail, try again. */
                        {
                            getInstance().requestConfig(context, key, core, null, true);
                            break;
                        }
                    }
                }
            };
            getInstance().requestConfig(context, key, core, handler, false);
        } catch (Exception e) { }
    }

    /**
     * Uses the same cache logic as loadSavedConfig, but the caller's h receives every outcome:
     * code 1 for an empty key or a failure, code 2 when the cached config is still fresh, and
     * otherwise the requestConfig codes. That includes code 3, which the caller must handle
     * itself.
     */
    public void loadConfigWithCheck(final Context context, final String key, final AdlibManagerCore core, final Handler h) {
        try {
            /* Check if the key value is valid. */
            if (key == null || key.equals("")) {
                if (h != null)
                    h.sendMessage(Message.obtain(h, 1, "The mediaKey is empty."));
                return;
            }

            String data = "";
            if (!key.equals(""))
                data = getPrefString(context, "config_data", key);

            LogUtil.getInstance().debug(getClass(), key + " - saved config data : " + data);
            if (!data.equals("")) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    getInstance().parseConfig(context, jsonObj, key, core);
                } catch (JSONException e) { }

                try {
                    JSONObject jObject = new JSONObject(data);
                    /* If the schedule data exists, then do the process. */
                    if (!jObject.isNull("xschedule"))
                        core.setSchedule(jObject.getString("xschedule"));
                } catch (Exception e) {
                }
            }

            /* Get the last configured time and interval. */
            long lastConfigDataTime = getInstance().getPrefLong(context, "config_data_utime", key);
            long lastConfigInterval = getInstance().getPrefLong(context, "config_data_interval", key);
            if (lastConfigInterval <= 0 || lastConfigInterval > 3600)
                lastConfigInterval = 600;

            if (!data.equals("") && lastConfigDataTime > 0) {
                if (lastConfigDataTime > new Date().getTime() - lastConfigInterval * 1000) {
                    LogUtil.getInstance().debug(getClass(), "Already you got config information.");
                    // Unlike the success message from requestConfig, this code 2 carries no data
                    // string.
                    if (h != null)
                        h.sendEmptyMessage(2);
                    return;
                } else
                    LogUtil.getInstance().debug(getClass(), "You need to get config information.");
            }

            // A stale or absent cache falls through to a first-attempt network request.
            getInstance().requestConfig(context, key, core, h, false);

        } catch (Exception e) {
            if (h != null) {
                h.sendEmptyMessage(1);
            }
        }
    }

    /**
     * 요청한 core가 현재 활성화된 manager인지를 확인
     *
     * @param core
     *            확인할 객체
     * @return boolean
     */
    public boolean isActiveManager(AdlibManagerCore core) {
        // Reference comparison; false when no manager is attached.
        return manager != null && manager == core;
    }

    public void putHandler(String key, Handler handler) {
        try {
            // A second put with the same key replaces the earlier handler, and this class has no
            // method that removes entries.
            handlers.put(key, handler);
        } catch (Exception e) {

        }
    }

    public Handler getHandler(String key) {
        try {
            // Returns null for an unknown key.
            if (handlers.containsKey(key))
                return handlers.get(key);
        } catch (Exception e) {

        }
        return null;
    }

    public void displayImage(String uri, ImageView img) {
        try {
            // Relies on initialize having configured ImageLoader; before that the library throws,
            // and the exception is logged here.
            ImageLoader.getInstance().displayImage(uri, img);
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
    }

    public void displayImageWithListener(String uri, ImageView img, ImageLoadingListener listener) {
        try {
            // Same as displayImage, but failures are swallowed without logging.
            ImageLoader.getInstance().displayImage(uri, img, listener);
        } catch (Exception e) {

        }
    }

    public void cancelDisplay(ImageView img) {
        try {
            // Cancels any pending load bound to img; failures are logged.
            ImageLoader.getInstance().cancelDisplayTask(img);
        } catch (Exception e) {
            LogUtil.getInstance().printException(AdlibAdPlatform.class, e);
        }
    }
}
