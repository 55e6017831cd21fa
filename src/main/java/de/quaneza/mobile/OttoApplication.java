/*
 * Sets up process-wide state at startup and then keeps analytics, notifications, upload monitoring
 * and cached services in step with the login state. onCreate installs the RxJava error handler,
 * the PIN lifecycle observer and the service locator before subscribing to the login-state and
 * profile streams. Each login-state change updates the tracking id, wipes stores on logout, resets
 * the locator and resubscribes to the profile, whose first tariff is then sent to analytics.
 */
package de.quaneza.mobile;

import android.app.Application;
import android.app.NotificationManager;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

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

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.disposables.Disposable;

public final class OttoApplication extends Application {
	private PinDelegator pinDelegator;
	private Disposable loginStateSubscription = null;
	private Disposable profileSubscription;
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
        // When the Play Core check reports missing required splits it returns true, and startup
        // stops here before super.onCreate and any other setup.
        if (com.google.android.play.core.missingsplits.MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) return;
		super.onCreate();

		// In release builds, errors of type io.reactivex.exceptions.UndeliverableException are only recorded through FirebaseCrashlytics. Every other
		// error, and every error in other builds, is rethrown.
		RxJavaPlugins.setErrorHandler((Throwable e) -> {
            if (DebugLog.isReleaseBuild() && e instanceof io.reactivex.exceptions.UndeliverableException) {
				FirebaseCrashlytics.getInstance().recordException(e);
            } else {
                throw io.reactivex.exceptions.Exceptions.propagate(e);
            }
        });

        // pinDelegator must exist before setPinValidated is called. It is registered both for
        // activity callbacks and with ProcessLifecycleOwner.
        pinDelegator = new PinDelegator(this);
        registerActivityLifecycleCallbacks(pinDelegator);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(pinDelegator);

		// The locator is initialised before the migrations and subscriptions below, which obtain
		// their collaborators from it.
		ServiceLocator2.init(this);
		// Any reported exception is recorded in Crashlytics, wipes every preference store and is
		// logged.
		ErrorReporter.INSTANCE.setErrorListener((Exception e) -> {
			FirebaseCrashlytics.getInstance().recordException(e);
			PreferenceStores.clearAll();
			DebugLog.logException(e);
		});

		DataMigrations.Companion.migrate(this);
		// Each login-state emission reaches onLoginStateChanged, which also calls
		// subscribeProfile, so the profile stream is resubscribed on every change.
		subscribeLoginState();
		subscribeProfile();
		NotificationSubscriptions.createNotificationChannel(this, "document_upload",
			R.string.Notification_DocumentUploadTitle, NotificationManager.IMPORTANCE_LOW);
		NotificationSubscriptions.createNotificationChannel(this, NotificationService.CHAT_MESSAGE_TYPE,
			R.string.Profile_Notifications, NotificationManager.IMPORTANCE_HIGH);

		// Only non-release builds allow WebView contents to be inspected with remote debugging.
		if (!DebugLog.isReleaseBuild()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Create and immediately destroy a WebView once at startup
		new WebView(this).destroy();
		FeatureFlags.INSTANCE.setPropertyProvider(new RemoteConfigService());
		AppProperties.INSTANCE.setProvider(new ReferralSettings());

		// Temporary files are cleared on every process start, after all other setup.
		FileHelper.clearTempFiles(this);
	}

	private void subscribeProfile() {
		// Any earlier subscription has dispose() called before it is replaced, so repeated calls after
		// login changes keep only one.
		if (profileSubscription != null) {
			profileSubscription.dispose();
		}

		profileSubscription = ServiceLocator2
			.provideProfileInteractor()
			.getProfile()
			.subscribe(profile -> applyProfileTariff(profile), DebugLog::logException);
	}

	/**
	 * Like subscribeProfile, an earlier login-state subscription is disposed first so only one
	 * stays active.
	 */
	private void subscribeLoginState() {
		if (loginStateSubscription != null) {
			loginStateSubscription.dispose();
		}

		loginStateSubscription = ServiceLocator2
			.getAuthManager()
			.loginStateStream()
			.subscribe(this::onLoginStateChanged, DebugLog::logException);
	}

	/**
	 * The order matters: the tracking id is updated first, a logout then wipes preference stores
	 * and locator state, and reset runs for every state before subscribeProfile, so the new
	 * profile subscription is taken after the reset.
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

	/**
	 * LOGGED_IN starts notifications and upload monitoring, LOGGED_OUT stops both and resets
	 * analytics user properties; SIGN_IN_UP changes nothing here.
	 */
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
		// Only the first tariff is reported: for tariffs [A, B] the id of A is sent, and an empty
		// list sends null.
		String tariffId = profileTariffs.size() != 0 ? profileTariffs.get(0).getId() : null;
		boolean personal = profile.isPrimary();
		AnalyticsTracker.getInstance(this).setTariff(tariffId, personal);
	}
}
