package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SharpTools;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.model.WidgetKind;

import java.util.Comparator;
import java.util.Locale;

/**
 * The app's settings, one shared instance. Values shown on the preference screens live in the
 * default shared preferences under the screens' keys; the account (access token, endpoint URI,
 * selected location, OAuth flags) lives in the "PREFS" file; ownership and trial state live in
 * their own file. The public fields are read again from storage on every getInstance call, except
 * authCode, which is only handed from OAuthActivity to the screen that exchanges it.
 */
public class AppSettings {
    private static final String AUTH_PREFS = "PREFS";
    private static final String UNLOCK_PREFS = "UNLOCKS";

    /**
     * Default hub address. Placeholder host like the other service hosts of the app; the
     * hub_base_url setting overrides it.
     */
    public static final String DEFAULT_HUB_BASE_URL = "https://hub.widgets.example";

    /** Default TV pairing server, the host TVSetup names. */
    public static final String DEFAULT_TV_PAIR_URL = "http://tvpair.example";
    /** Push test service's address, named by the push events screen; ping_base_url overrides it. */
    public static final String DEFAULT_PING_BASE_URL = "https://api.widgets.example";

    /** A trial runs for 7 days from the moment it is started. */
    private static final long TRIAL_LENGTH_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static AppSettings instance;

    private Context context;

    /** OAuth code handed over by OAuthActivity; "" when none is waiting. Kept in memory only. */
    public String authCode = "";

    public boolean alwaysShowResult;
    public boolean displayVerboseErrors;
    public boolean debugMode;
    public boolean moreInfoEnabled;
    public boolean tvSupported;
    public boolean developerEnabled;
    public boolean ukNoteRequired;
    public boolean globalOAuthEnabled;
    public boolean oauthResetSeen;
    public boolean oauthResetPending;
    public boolean placeholderEnabled;
    public boolean placeholderRecorded;
    public boolean widgetsRecorded;
    public boolean taskerRecorded;
    /** Key used to verify store purchases. Not part of this source, so it stays empty. */
    public String publicKey = "";

    private AppSettings(Context context) {
        this.context = context;
    }

    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new AppSettings(appContext != null ? appContext : context);
        }
        instance.context = appContext != null ? appContext : context;
        instance.reload();
        return instance;
    }

    private SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences getAuthPrefs() {
        return context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE);
    }

    private SharedPreferences getUnlockPrefs() {
        return context.getSharedPreferences(UNLOCK_PREFS, Context.MODE_PRIVATE);
    }

    private void reload() {
        SharedPreferences prefs = getDefaultPrefs();
        alwaysShowResult = prefs.getBoolean("always_show_result", false);
        displayVerboseErrors = prefs.getBoolean("display_verbose_errors", false);
        debugMode = prefs.getBoolean(context.getString(R.string.pref_key_pushevent_notifications), false);
        moreInfoEnabled = prefs.getBoolean("more_info_enabled", false);
        placeholderEnabled = prefs.getBoolean("placeholder_enabled", false);

        PackageManager pm = context.getPackageManager();
        tvSupported = (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
                || SharpTools.isAmazonFireTv();
        // Developer mode: the debug package is installed and signed with this app's key, the check
        // the Unlockables screen makes for its debug unlock.
        developerEnabled = pm != null && pm.checkSignatures(context.getPackageName(), "com.tortelor.stwidgets.dbg") == PackageManager.SIGNATURE_MATCH;
        ukNoteRequired = "GB".equalsIgnoreCase(Locale.getDefault().getCountry());

        SharedPreferences auth = getAuthPrefs();
        globalOAuthEnabled = auth.getBoolean("oauth_upgrade", false);
        oauthResetSeen = auth.getBoolean("oauth_reset_seen", false);
        oauthResetPending = auth.getBoolean("oauth_reset_pending", false);

        placeholderRecorded = isPurchased(WidgetKind.GOOGLE_PLACEHOLDER);
        widgetsRecorded = isPurchased(WidgetKind.WIDGETS);
        taskerRecorded = isPurchased(WidgetKind.TASKER_PLUGINS);
    }

    // Appearance and refresh -------------------------------------------------------------------

    /**
     * Style resource named by pref_theme; the application's theme when none is set or the name is
     * unknown.
     */
    public int getTheme() {
        String name = getDefaultPrefs().getString("pref_theme", "");
        int themeId = 0;
        if (name != null && !name.isEmpty()) {
            themeId = context.getResources().getIdentifier(name, "style", context.getPackageName());
        }
        if (themeId == 0) {
            themeId = context.getApplicationInfo().theme;
        }
        return themeId;
    }

    /** Sort order of things from pref_thing_sort: "type" sorts by type then label, else by label. */
    public Comparator<Thing> getComparator() {
        String sort = getDefaultPrefs().getString("pref_thing_sort", "label");
        if ("type".equals(sort)) {
            return ThingsHelper.byTypeThenLabel;
        }
        return ThingsHelper.byLabel;
    }

    /** Auto refresh interval of the thing lists in milliseconds (pref_refresh_millis). */
    public int getRefreshInterval() {
        return parseInt(getDefaultPrefs().getString("pref_refresh_millis", "60000"), 60000);
    }

    public boolean isAutoRefreshEnabled() {
        return getDefaultPrefs().getBoolean("auto_refresh_enabled", false);
    }

    public void setAutoRefreshEnabled(boolean enabled) {
        getDefaultPrefs().edit().putBoolean("auto_refresh_enabled", enabled).apply();
    }

    public boolean shouldRefreshOnStart() {
        return getDefaultPrefs().getBoolean("refresh_on_start", true);
    }

    public boolean isBackgroundUpdatesEnabled() {
        return getDefaultPrefs().getBoolean("widget_background_update_enabled", false);
    }

    /** Widget background update interval in minutes (widget_background_update_minutes). */
    public Integer getRefreshMinutes() {
        return parseInt(getDefaultPrefs().getString("widget_background_update_minutes", "60"), 60);
    }

    public void setTelevisionMode(boolean enabled) {
        getDefaultPrefs().edit().putBoolean("launch_as_tv", enabled).apply();
    }

    public boolean isTelevisionMode() {
        return getDefaultPrefs().getBoolean("launch_as_tv", false);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    // Hub and account --------------------------------------------------------------------------

    public String getHubBaseUrl() {
        String url = getDefaultPrefs().getString("hub_base_url", DEFAULT_HUB_BASE_URL);
        if (url == null || url.trim().isEmpty()) {
            return DEFAULT_HUB_BASE_URL;
        }
        return url.trim();
    }

    /** TV pairing server (code and socket); the tv_pair_url setting overrides the placeholder. */
    public String getTvPairUrl() {
        return getDefaultPrefs().getString("tv_pair_url", DEFAULT_TV_PAIR_URL);
    }

    public String getPingBaseUrl() {
        return getDefaultPrefs().getString("ping_base_url", DEFAULT_PING_BASE_URL);
    }

    public String getClientId() {
        return getDefaultPrefs().getString("client_id", "");
    }

    public String getClientSecret() {
        return getDefaultPrefs().getString("client_secret", "");
    }

    public String getAccessToken() {
        return getAuthPrefs().getString("access_token", "");
    }

    public boolean hasAccessToken() {
        String token = getAccessToken();
        return token != null && !token.isEmpty();
    }

    public void setAccessToken(String token, String expiresIn) {
        getAuthPrefs().edit()
                .putString("access_token", token)
                .putString("expires_in", expiresIn)
                .apply();
    }

    /** Endpoint URI of the account's first location, read back by the update checks. */
    public void setAppUri(String uri) {
        getAuthPrefs().edit().putString("app_uri", uri).apply();
    }

    /** Network id of the location the app works with; "" when none is chosen. */
    public String getSelectedLocationId() {
        return getAuthPrefs().getString("selected_location_id", "");
    }

    public boolean hasSelectedLocationId() {
        String id = getSelectedLocationId();
        return id != null && !id.isEmpty();
    }

    public void setSelectedLocationId(String networkId) {
        getAuthPrefs().edit().putString("selected_location_id", networkId).apply();
    }

    public void setOAuthUpgrade(boolean started) {
        globalOAuthEnabled = started;
        getAuthPrefs().edit().putBoolean("oauth_upgrade", started).apply();
    }

    public void setOAuthFlowEnabled(boolean enabled) {
        getAuthPrefs().edit().putBoolean("oauth_flow_enabled", enabled).apply();
    }

    public void setOauthResetSeen(boolean seen) {
        oauthResetSeen = seen;
        getAuthPrefs().edit().putBoolean("oauth_reset_seen", seen).apply();
    }

    public void setOauthResetPending(boolean pending) {
        oauthResetPending = pending;
        getAuthPrefs().edit().putBoolean("oauth_reset_pending", pending).apply();
    }

    // Ownership and trials ---------------------------------------------------------------------

    /** Recorded ownership of a product; false until a purchase is recorded. */
    public boolean isPurchased(WidgetKind kind) {
        return getUnlockPrefs().getBoolean("owned_" + kind.value, false);
    }

    public void setKindOwned(WidgetKind kind, boolean owned) {
        getUnlockPrefs().edit().putBoolean("owned_" + kind.value, owned).commit();
        switch (kind) {
            case GOOGLE_PLACEHOLDER:
                placeholderRecorded = owned;
                break;
            case WIDGETS:
                widgetsRecorded = owned;
                break;
            case TASKER_PLUGINS:
                taskerRecorded = owned;
                break;
        }
    }

    public boolean isTrialStarted(WidgetKind kind) {
        return getUnlockPrefs().getLong("trial_start_" + kind.value, 0L) > 0L;
    }

    /** Starts the trial now. A trial that was already started keeps its original start. */
    public void setTrialStarted(WidgetKind kind) {
        if (isTrialStarted(kind)) {
            return;
        }
        getUnlockPrefs().edit().putLong("trial_start_" + kind.value, System.currentTimeMillis()).commit();
    }

    /** True only while a started trial is inside its 7 days. */
    public boolean hasTrialRemaining(WidgetKind kind) {
        long start = getUnlockPrefs().getLong("trial_start_" + kind.value, 0L);
        if (start <= 0L) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - start;
        return elapsed >= 0L && elapsed < TRIAL_LENGTH_MILLIS;
    }

    /** Forgets the trial, so the product is back to "no trial started". */
    public void resetTrialStatus(WidgetKind kind) {
        getUnlockPrefs().edit().remove("trial_start_" + kind.value).commit();
    }
}
