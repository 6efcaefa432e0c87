/*
 * Holds the program's service objects in one engine instance and starts them together. Loading the
 * class initializes WebRTC's PeerConnectionFactory, calls b on the four proxy classes and runs
 * MediaConfigurator.configure. Its static fields read the application context, so
 * NgnApplication.onCreate must have run before the class is first touched. The constructor pushes
 * bandwidth, audio and SRTP settings from the configuration into MediaSessionMgr. start then
 * starts each service in a fixed order and, only if all succeed, loads data and launches the
 * Android service class named by getServiceClass.
 */
package org.norlevan.wifi;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.ProxyAudioConsumer;
import org.doubango.tinyWRAP.ProxyAudioProducer;
import org.doubango.tinyWRAP.ProxyVideoConsumer;
import org.doubango.tinyWRAP.ProxyVideoProducer;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tmedia_bandwidth_level_t;
import org.doubango.tinyWRAP.tmedia_codec_id_t;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;
import org.doubango.tinyWRAP.tmedia_srtp_type_t;
import org.norlevan.ngn.media.MediaConfigurator;
import org.norlevan.ngn.services.AudioService;
import org.norlevan.ngn.services.ConfigService;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.services.IdentityService;
import org.norlevan.ngn.services.NetworkService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.AccountStoreImpl;
import org.norlevan.ngn.services.impl.CallServiceImpl;
import org.norlevan.ngn.services.impl.ConfigServiceImpl;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.services.impl.IdentityServiceImpl;
import org.norlevan.ngn.services.impl.NgnNetworkService;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.services.impl.PhoneContactService;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.MediaConfig;
import org.webrtc.PeerConnectionFactory;

/**
 * Ngn Engine
 */
public class NgnEngine {

    private static final String TAG = NgnEngine.class.getCanonicalName();
    @SuppressLint("SdCardPath")
    private static final String appDataPath  = String.format("/data/data/%s", NgnApplication.getContext().getPackageName());
    private static final String libDir = String.format("%s/lib", appDataPath);

    static {
        initNativeLibs();
    }

    public static void initProxies() {
        ProxyAudioProducer.b();
        ProxyAudioConsumer.b();
    }

    protected static void initNativeLibs() {
        PeerConnectionFactory.InitializationOptions.Builder optionBuilder =
                PeerConnectionFactory.InitializationOptions.builder(NgnApplication.getContext());

        // These options are fixed when initialize runs, and the proxy calls and
        // MediaConfigurator.configure run only after it.
        optionBuilder.setEnableInternalTracer(false);
        optionBuilder.setEnableVideoHwAcceleration(true);

        PeerConnectionFactory.InitializationOptions initOptions = optionBuilder.createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);
        ProxyVideoProducer.b();
        ProxyVideoConsumer.b();
        initProxies();
        MediaConfigurator.configure();
    }

    public static NgnEngine getInstance(){
        // Creates the engine on first call. The constructor also stores itself in instance, so a
        // subclass constructed directly becomes the shared engine too.
        if(NgnEngine.instance == null){
            NgnEngine.instance = new NgnEngine();
        }
        return NgnEngine.instance;
    }

    /**
     * Shared engine, written by both getInstance and the constructor.
     */
    protected static NgnEngine instance = null;
    protected boolean started;

    // Services
    protected SettingsStore configService;
    protected IdentityService identityService;
    protected NetworkService networkService;
    protected ContactService contactService;
    protected HistoryService historyService;
    protected ConfigService accountStore;
    protected SipService sipService;
    protected AudioService audioService;

    // Android notification and vibrator services
    protected final NotificationManager notificationManager;
    protected final Vibrator vibrator;

    /**
     * Gets Audio Codecs
     * @return The audio codecs
     */
    public int getPreferredAudioCodec(){
        // Opus is the single preferred audio codec, returned as its SWIG integer value.
        return tmedia_codec_id_t.tmedia_codec_id_opus.swigValue();
    }

    /**
     * Gets Video Codecs
     * @return The video codecs
     */
    public int getVideoCodecs(){
        // The six codec ids are merged with bitwise OR into one int.
        return tmedia_codec_id_t.tmedia_codec_id_h265_bp.swigValue()
                | tmedia_codec_id_t.tmedia_codec_id_h264_bp.swigValue()
                | tmedia_codec_id_t.tmedia_codec_id_vp9.swigValue()
                | tmedia_codec_id_t.tmedia_codec_id_red.swigValue()
                | tmedia_codec_id_t.tmedia_codec_id_fec.swigValue()
                | tmedia_codec_id_t.tmedia_codec_id_rtx.swigValue();
    }

    /**
     * Ngn Engine
     */
    protected NgnEngine() {
        // Registering here means any construction, including a subclass's, replaces the shared
        // instance.
        NgnEngine.instance = this;

        final Context context = NgnApplication.getContext();
        if (context != null) {
            this.notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            this.notificationManager = null;
        }

        // The vibrator is never obtained, so it stays null.
        this.vibrator = null;

        // The bandwidth level is stored as an int and turned back into the enum with swigToEnum.
        // This first use of getConfigService creates a config with no username.
        MediaSessionMgr.a(tmedia_bandwidth_level_t.swigToEnum(
                getConfigService().getIntOrDefault("QOS_PRECOND_BANDWIDTH_LEVEL", MediaConfig.bandwidthLevel)));

        // Config
        boolean m_bVAD = getConfigService().getBooleanOrDefault("GENERAL_VAD", false);
        boolean m_bNS = getConfigService().getBooleanOrDefault("GENERAL_NR", true);
        // Unlike the other settings, the echo tail comes from the default config service rather
        // than the profile config.
        int echoTail = getDefaultConfigService().getIntOrDefault("GLOBAL_GENERAL_ECHO_TAIL", MediaConfig.echoTailMs);

        int m_iNsLevel = getConfigService().getIntOrDefault("GENERAL_NOISE_SUPPRESSION_LEVEL", MediaConfig.noiseSuppressionLevel);
        // High-pass filtering is always enabled and has no config key.
        boolean m_bHighPassFilter = true;
        boolean m_bAGC = getConfigService().getBooleanOrDefault("GENERAL_AGC", true);
        // 32768 is the fallback when no AGC level is stored.
        float m_fAGCLevel = getConfigService().getFloat("GENERAL_AGC_LEVEL", 32768);

        MediaSessionMgr.a(m_bHighPassFilter);
        MediaSessionMgr.a((long) echoTail);
        MediaSessionMgr.b(0);
        MediaSessionMgr.b(m_bAGC);
        MediaSessionMgr.a(m_fAGCLevel);
        MediaSessionMgr.c(m_bVAD);
        MediaSessionMgr.d(m_bNS);   // Noise Suppression
        MediaSessionMgr.f(true);

        SipStack.b("media_transport_tcp", 0);

        // The SRTP mode and type are stored as constant names and converted back to enums here.
        MediaSessionMgr.a(tmedia_srtp_mode_t.valueOf(getConfigService().getStringOrDefault("SECURITY_SRTP_MODE", MediaConfig.srtpMode)));
        // Like the mode above, the type must be an exact constant name, or valueOf throws
        // IllegalArgumentException.
        MediaSessionMgr.a(tmedia_srtp_type_t.valueOf(getConfigService().getStringOrDefault("SECURITY_SRTP_TYPE", MediaConfig.srtpType)));
        MediaSessionMgr.j(Build.VERSION.SDK_INT);

        // The suppression level is applied only when noise suppression is on, although it was read
        // regardless.
        if(m_bNS) {
            MediaSessionMgr.a(m_iNsLevel);
        }
    }

    /**
     * Starts the engine (Start all services).
     * @return true if all services could be started, otherwise false
     */
    @SuppressWarnings("PointlessBitwiseExpression")
    public synchronized boolean start() {

        DebugLog.logSip("NGN-ENGINE @start > " + started);

        // Once started, later calls return true without checking the services again. A failed
        // start is tried again on the next call.
        if(started){
            return true;
        }

        boolean success = true;
        // The non-short-circuit & still calls start on every service after one fails, so all
        // services are attempted, in this order, on each try.
        success = success & getConfigService().start();
        success = success & getIdentityService().start();
        success = success & getNetworkService().start();
        success = success & getHistoryService().start();
        success = success & getContactService().start();
        success = success & getSipService().start();
        success = success & getAudioService().start();
        success = success & getAccountStore().start();
        if(success){
            getAccountStore().loadAccounts();
            // Only the history load affects the result; the outcomes of account and contact
            // loading are not checked here.
            success &= getHistoryService().load();
            getContactService().loadContacts(false);

            // The service is launched only after every service started, and a subclass can
            // substitute its class through getServiceClass.
            final Intent serviceIntent = new Intent(NgnApplication.getContext(), getServiceClass());
            serviceIntent.putExtra("ACTION", 1);
            NgnApplication.getContext().startService(serviceIntent);
        }
        else{
            Log.e(TAG, "Failed to start services");
        }

        started = success;
        return success;
    }

    /**
     * Synchronized like start, so it sees the value that start last wrote.
     */
    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * A shared default store, separate from the per-profile service held in configService.
     */
    public static SettingsStore getDefaultConfigService() {
        return ConfigServiceImpl.getInstance();
    }

    /**
     * Until setConfigProfile is called, this is the profile used last (none on a fresh install).
     */
    public SettingsStore getConfigService() {
        if (this.configService == null) {
            // Built with a null username and reused for every later call.
            final SettingsStore service = new ConfigServiceImpl(null);
            if (this.configService == null) {
                this.configService = service;
            }
        }
        return this.configService;
    }

    public SettingsStore setConfigProfile(String username) {
        if (this.configService == null) {
            this.configService = new ConfigServiceImpl(username);
        }
        else {
            // Switches the username on the existing object rather than replacing it, so holders of
            // the old reference see the new profile. The cast needs the service to be a
            // ConfigServiceImpl, and a null username throws here once a service exists.
            if (!username.equals(this.configService.getUsername())) {
                ((ConfigServiceImpl) this.configService).setUsername(username);
            }
        }
        return this.configService;
    }

    public IdentityService getIdentityService() {
        if (this.identityService == null) {
            this.identityService = new IdentityServiceImpl();
        }
        return this.identityService;
    }

    public NetworkService getNetworkService() {
        if (this.networkService == null) {
            this.networkService = new NgnNetworkService();
        }
        return this.networkService;
    }

    public ConfigService getAccountStore() {
        if (this.accountStore == null) {
            this.accountStore = new AccountStoreImpl();
        }
        return this.accountStore;
    }

    public ContactService getContactService() {
        if (this.contactService == null) {
            this.contactService = new PhoneContactService();
        }
        return this.contactService;
    }

    public HistoryService getHistoryService() {
        if (this.historyService == null) {
            this.historyService = new HistoryServiceImpl();
        }
        return this.historyService;
    }

    public SipService getSipService() {
        if (this.sipService == null) {
            this.sipService = new NgnSipService();
        }
        return this.sipService;
    }

    public AudioService getAudioService() {
        if (this.audioService == null) {
            this.audioService = new CallServiceImpl();
        }
        return this.audioService;
    }

    /**
     * Override hook; start starts whichever class this returns.
     */
    public Class<? extends NgnNativeService> getServiceClass() {
        return NgnNativeService.class;
    }

}
