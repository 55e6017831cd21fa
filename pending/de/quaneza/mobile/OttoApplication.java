package de.quaneza.mobile;

import android.app.Application;
import android.app.NotificationManager;
import android.webkit.WebView;

import androidx.lifecycle.l0;

import com.google.firebase.crashlytics.i_2;

import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.pin2.AppProperties;
import de.quaneza.mobile.pin2.FeatureFlags;
import de.quaneza.mobile.data.auth.AuthStore;
import de.quaneza.mobile.data.profile.Profile;
import de.quaneza.mobile.data.profile.ProfileTariff;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.data.util.ErrorReporter;
import de.quaneza.mobile.di.PreferenceStores;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.main.documents.DocumentUploadService;
import de.quaneza.mobile.notifications.NotificationService;
import de.quaneza.mobile.notifications.NotificationSubscriptions;
import de.quaneza.mobile.onboarding2.DataMigrations;
import de.quaneza.mobile.pin.PinDelegator;
import de.quaneza.mobile.settings.ReferralSettings;
import de.quaneza.mobile.settings.RemoteConfigService;
import de.quaneza.mobile.support.FileHelper;

import java.util.List;

import k.c.c1.a_2;
import k.c.u0.c_2;

public final class OttoApplication extends Application {
	private PinDelegator pinDelegator;
	private c_2 loginStateSubscription = null;
	private c_2 profileSubscription;
	private boolean scanLibInitializeFailed = false;


	public boolean isScanLibInitializeFailed() {
		return scanLibInitializeFailed;
	}

	public void setPinValidated(boolean pinValidated) {
		pinDelegator.setPinEnabled(pinValidated);
	}

	public void setScanLibInitializeFailed(boolean scanLibInitializeFailed) {
		this.scanLibInitializeFailed = scanLibInitializeFailed;
	}

	@Override
	public void onCreate() {
        // When this check reports true, startup stops here, before super.onCreate and all
        // initialisation below.
        if (com.google.android.play.core.missingsplits.c_2.a(this).a()) return;
		super.onCreate();

		// In release builds, errors of type k.c.v0.f_2 are only recorded through i_2. Every other
		// error, and every error in other builds, is rethrown.
		a_2.k0((Throwable e) -> {
            if (DebugLog.isReleaseBuild() && e instanceof k.c.v0.f_2) {
				i_2.d().g(e);
            } else {
                throw k.c.v0.b_2.a(e);
            }
        });

        // pinDelegator must exist before setPinValidated is called. It is registered both for
        // activity callbacks and with l0.
        pinDelegator = new PinDelegator(this);
        registerActivityLifecycleCallbacks(pinDelegator);
        l0.i().a().a(pinDelegator);

		// This must run before the error listener, migrations and subscriptions below, since they
		// all go through ServiceLocator2.
		ServiceLocator2.init(this);
		// Every reported error also wipes all preference stores.
		ErrorReporter.INSTANCE.setErrorListener((Throwable e) -> {
			i_2.d().g(e);
			PreferenceStores.clearAll();
			DebugLog.logException(e);
		});

		// Migrations run before the subscriptions below start reading stored state.
		DataMigrations.Companion.migrate(this);
		subscribeLoginState();
		subscribeProfile();
		NotificationSubscriptions.createNotificationChannel(this, "document_upload",
			R.string.Notification_DocumentUploadTitle, NotificationManager.IMPORTANCE_LOW);
		NotificationSubscriptions.createNotificationChannel(this, NotificationService.CHAT_MESSAGE_TYPE,
			R.string.Profile_Notifications, NotificationManager.IMPORTANCE_HIGH);

		if (!DebugLog.isReleaseBuild()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Create and immediately destroy a WebView once at startup
		new WebView(this).destroy();
		FeatureFlags.INSTANCE.setPropertyProvider(new RemoteConfigService());
		AppProperties.INSTANCE.setProvider(new ReferralSettings());

		FileHelper.clearTempFiles(this);
	}

	private void subscribeProfile() {
		// Any earlier subscription has j() called before it is replaced, so repeated calls after
		// login changes keep only one.
		if (profileSubscription != null) {
			profileSubscription.j();
		}

		profileSubscription = ServiceLocator2
			.provideProfileInteractor()
			.e()
			.H5(profile -> applyProfileTariff(profile), DebugLog::logException);
	}

	private void subscribeLoginState() {
		if (loginStateSubscription != null) {
			loginStateSubscription.j();
		}

		loginStateSubscription = ServiceLocator2
			.getAuthManager()
			.loginStateStream()
			.H5(this::onLoginStateChanged, DebugLog::logException);
	}

	/**
	 * The order matters. The tracking id is updated first. On logout, the stores are cleared
	 * before ServiceLocator2 is reset. The profile is then re-subscribed against the reset
	 * locator.
	 */
	private void onLoginStateChanged(AuthStore.LoginState state) throws Exception {
		updateProfileId();

		if (state.isLoggedOut()) {
			PreferenceStores.clearAll();
			ServiceLocator2.clearAll();
		}

		ServiceLocator2.reset();
		subscribeProfile();
		updateLoginStatus(state);
	}

	private void updateLoginStatus(AuthStore.LoginState state) {
		DebugLog.debug("updateLoginStatus to " + state.name());

		if (state.isLoggedIn()) {
			NotificationSubscriptions.updateSubscription();
			DocumentUploadService.startMonitor(this);
		} else if (state.isLoggedOut()) {
			NotificationSubscriptions.unsubscribe();
			DocumentUploadService.stopMonitor();
			AnalyticsTracker.getInstance(this).resetUserProperties();
		}
	}

	private void updateProfileId() {
		final String profileId = ServiceLocator2.getAuthManager().getProfileId();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
		tracker.setTrackingId(profileId);
	}

	private void applyProfileTariff(Profile profile) throws Exception {
		final List<ProfileTariff> profileTariffs = profile.getTariffs();
		// Only the first tariff is used. A profile without tariffs reports a null tariff id.
		String tariffId = profileTariffs.size() != 0 ? profileTariffs.get(0).getId() : null;
		boolean personal = profile.isPrimary();
		AnalyticsTracker.getInstance(this).setTariff(tariffId, personal);
	}
}
