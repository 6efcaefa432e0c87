/*
 * Records the running application as a static instance in onCreate and answers device questions
 * for the rest of the program through static helpers. Every helper that reaches getContext,
 * directly or through a cached manager, needs onCreate to have run first, because the instance is
 * null until then. onCreate also probes for a MediaTek platform and logs build details. Model
 * checks compare against Build.MODEL, which is lowercased once when the class loads. The audio
 * manager and the GL ES version are fetched lazily and cached in static fields.
 */
package org.norlevan.wifi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.norlevan.ngn.utils.ConnectionUtils;

public class NgnApplication extends MultiDexApplication {

    private static final String TAG = NgnApplication.class.getCanonicalName();

    /**
     * Lowercased once, so the startsWith and contains checks below must use lowercase literals.
     */
    static final String model = Build.MODEL.toLowerCase();
    public static String appPackage = NgnApplication.class.getPackage().getName();

    static final String[] unsupportedModels = new String[]{
            "gt-s5570i",
    };

    private static boolean mediaTek;// MediaTek device
    private static AudioManager audioManager;
    public static String versionName = "0.0.0";

    private static NgnApplication instance;
    private static String packageName;
    private static int glEsVersion;

    public static Context getContext() {
        return instance;
    }

    public static NgnApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        packageName = getContext().getPackageName();
        mediaTek = detectMediaTek();
        String str = "DEVICE INFO"
                + "\n Build.BOARD =" + Build.BOARD
                + ", Build.BRAND=" + Build.BRAND
                + ", Build.DEVICE=" + Build.DEVICE
                + "\n, Build.HARDWARE=" + Build.HARDWARE
                + ", Build.MANUFACTURER=" + Build.MANUFACTURER
                + "\n, Build.MODEL=" + Build.MODEL
                + ", Build.PRODUCT=" + Build.PRODUCT
                + "\n, Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT
                + ", Build.VERSION.RELEASE=" + Build.VERSION.RELEASE;
        Log.d(TAG, str);
    }

    /**
     * Runs getprop and treats any non-empty first line of output as a MediaTek platform. An empty
     * or missing line, or any exception, yields false, and the reader is closed in finally either
     * way.
     */
    boolean detectMediaTek() {
        BufferedReader reader = null;
        boolean result = false;
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.mediatek.platform");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = reader.readLine();
            if (str == null || str.length() == 0)
                result = false;
            else
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the interface of the default route, or null when no such route is listed or the file
     * cannot be read.
     */
    public static String getDefaultInterface() {
        BufferedReader br = null;
        String interfaceName = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/route")));
            String line;
            int sep;

            // Looks for the route whose destination is 00000000 (the default route)
            do {
                line = br.readLine();
                // End of file without a default route returns null, and finally still closes the
                // reader.
                if(line == null)
                    return null;

                // Each line holds the interface name, a tab, then the destination as eight hex
                // digits. The header line is skipped because its text after the first tab is not
                // all zeros. Example: for a line that starts with wlan0, a tab, then 00000000, the
                // loop stops and wlan0 is returned.
                sep = line.indexOf('\t');

            } while(sep < 0 || !line.substring(sep+1, sep+9).equals("00000000"));

            interfaceName = line.substring(0, sep);
        } catch(IOException ignored) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return interfaceName;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isLegacyDevice() {
        // Because && binds tighter than ||, this reads as (Samsung, not GT-I5800, SDK 7 or lower)
        // or the one HTC model. equalsIgnoreCase is needed because model is lowercased. Example:
        // gt-s5570 on SDK 7 is legacy, but the same model on SDK 8 is not.
        return NgnApplication.isSamsung() && !isGtI5800() && getSdkInt() <= 7
                || NgnApplication.model.equalsIgnoreCase("HTC_M8MINx");
    }

    public static boolean isSamsung() {
        return   NgnApplication.model.startsWith("gt-")
                || NgnApplication.model.contains("samsung")
                || NgnApplication.model.startsWith("sgh-")
                || NgnApplication.model.startsWith("sph-")
                || NgnApplication.model.startsWith("sch-");
    }

    public static boolean isGtI5800() {
        return NgnApplication.model.equalsIgnoreCase("gt-i5800");
    }

    public static boolean isHtc() {
        // Also checks the brand, so HTC devices whose model name lacks the prefix still match.
        return model.startsWith("htc") || Build.BRAND.equalsIgnoreCase("htc");
    }

    public static boolean isZte() {
        return model.startsWith("zte");
    }

    protected static boolean isSgp771() {
        return model.equalsIgnoreCase("SGP771");
    }

    public static boolean isXiaomi() {
        return Build.BRAND.toLowerCase().contains("xiaomi");
    }

    public static boolean isNotSgp771() {
        return !isSgp771();
    }

    public static boolean isMediaTek() {
        return mediaTek;
    }

    public static boolean isProjectEnabled() {
        return NgnProject.isSupported();
    }

    public static boolean isZteDevice() {
        return isZte();
    }

    public static String getVersionName() {
        // Uses the packageName saved in onCreate, and returns "0.0" when the package manager is
        // missing or the lookup fails.
        PackageManager pm = getContext().getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
                return pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "0.0";
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static boolean hasSim() {
        // True only in the READY state; absent, locked or unknown SIM states all give false.
        return  ((TelephonyManager) getContext().getSystemService(TELEPHONY_SERVICE)).getSimState() ==
                TelephonyManager.SIM_STATE_READY;
    }

    public static ConnectionUtils.ConnectionType getConnectionType() {
        return ConnectionUtils.getConnectionType(ConnectionUtils.getActiveNetwork(getContext()));
    }


    public static AudioManager getAudioManager() {
        if(audioManager == null){
            audioManager = (AudioManager) NgnApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public static void initialize() {
        // Only fills the audio manager cache, so it must run after onCreate.
        getAudioManager();
    }

    public static boolean isProximitySensorDisabled() {
        return isZteDevice();
    }

    public static int getGlEsVersion(){
        // Zero marks a value that has not been read yet, so the value is queried once and then
        // cached.
        if (glEsVersion == 0) {
            glEsVersion = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion;
            Log.d(TAG, "sGlEsVersion=" + glEsVersion);
        }
        return glEsVersion;
    }

    public static boolean supportsGlEs2() {
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16 bits, so 0x20000 is 2.0. Example: 0x30000 passes, while 0x10001 (1.1) fails.
        return (getGlEsVersion() >= 0x20000);
    }

    public static boolean isGingerbreadOrLater(){
        return getSdkInt() >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isSdkGingerbreadOrLater(){
        return isGingerbreadOrLater();
    }
}
