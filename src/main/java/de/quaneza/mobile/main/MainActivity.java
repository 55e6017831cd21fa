/*
 * Hosts the app's single Conductor router and picks its root screen from tracking consent, login,
 * device login, PIN and profile state in routeToScreen. Deep links arrive through the launch
 * intent or onNewIntent. Links of the URI kind open the browser; the rest are taken out of the
 * intent by takeDeepLink and handed to a main controller, then cleared so routing again does not
 * replay them. FetchProfileController and PinEntryController call back into onProfile and
 * onPinConfirmed, and login changes arrive in handleLoggedInState, each of which can route again.
 * lifecycleBinder is started in onCreate, refreshed in onStart and stopped in onDestroy, and the
 * overlay exists only once the date range check emits true.
 */
package de.quaneza.mobile.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;

import de.quaneza.mobile.BaseActivity;
import de.quaneza.mobile.R;
import de.quaneza.mobile.analytics.AnalyticsTracker;
import de.quaneza.mobile.analytics.events.DeeplinkEventFactory;
import de.quaneza.mobile.data.auth.AuthInteractor;
import de.quaneza.mobile.data.auth.AuthStore;
import de.quaneza.mobile.data.profile.Profile;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.di.PreferenceStores;
import de.quaneza.mobile.di.ServiceLocator;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.pin2.FeatureFlags;
import de.quaneza.mobile.main2.DateRangeChecker;
import de.quaneza.mobile.main2.ProfileSelection;
import de.quaneza.mobile.login.SignInFlow;
import de.quaneza.mobile.login2.FetchProfileController;
import de.quaneza.mobile.login2.PinEntryController;
import de.quaneza.mobile.shortcuts.AppShortcutManager;
import de.quaneza.mobile.support.ConfettiController;
import de.quaneza.mobile.support.Navigator;
import de.quaneza.mobile.deeplink.DeepLink;
import de.quaneza.mobile.deeplink.DeepLinks;
import de.quaneza.mobile.deeplink.UriDeepLink;

import io.reactivex.disposables.Disposable;

import java.util.Date;

public class MainActivity extends BaseActivity implements FetchProfileController.ProfileListener, PinEntryController.PinConfirmListener {

    public static final String EXTRA_SIGNIN_OPEN_KEY = "extra_signin_open";
    public static final String EXTRA_FROM_NEW_KEY = "extra_from_new";

    public static final String CURRENT_CONTROLLER_KEY = "current_controller";
    public static final String LAST_STATE_KEY = "lastState";

    @Nullable
    public ConfettiController overlay;

    private final AppShortcutManager lifecycleBinder = new AppShortcutManager(this, new ServiceLocator());

    private Router router;
    private AuthInteractor session;
    /**
     * Last login state acted on; it is saved and restored with the instance state, so a recreated
     * activity ignores a repeat of the same state.
     */
    private AuthStore.LoginState lastLoginState;
    private Disposable loginSubscription;

    /**
     * Strips the link carried by the current intent, as both the data URI and the deeplink extra,
     * so that it is acted on once.
     */
    private void clearDeepLink() {
        Intent intent = getIntent();
        intent.setData(null);
        intent.removeExtra("deeplink");
    }

    /**
     * Returns null when the intent carries no link URI or when parsing throws; on a failure the
     * exception is logged and the intent keeps its link. Only a successful parse clears the link
     * from the intent.
     */
    @Nullable
    private DeepLink takeDeepLink() {
        Intent intent = getIntent();
        Uri deepLinkUri = DeepLinks.INSTANCE.extractUri(intent);
        if (deepLinkUri == null) {
            return null;
        }
        DeepLink link = null;
        try {
            link = DeepLinks.INSTANCE.fromIntent(intent);
            clearDeepLink();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return link;
    }

    /**
     * Creates the overlay on the root container and starts its sensors right away; from then on
     * onPause and onResume stop and restart them.
     */
    private void attachOverlay(FrameLayout decorView, Boolean aBoolean) throws Exception {
        if (decorView != null) {
            overlay = new ConfettiController(decorView, MainActivity.this);
            overlay.startSensors();
        }
    }

    private void routeToRoot() {
        routeToScreen(null);
    }

    /**
     * Picks the screen by the first matching rule: tracking consent not done, logged out, device
     * login needed, a profile given, no PIN stored, otherwise a profile fetch. For example, a
     * logged-in user with a PIN and no profile gets FetchProfileController, whose onProfile
     * callback calls here again with the profile and so reaches the main controller. Both
     * main-controller branches move the deep link into the new controller and then clear the
     * intent's link even when parsing failed.
     */
    private void routeToScreen(@Nullable Profile profile) {
        Controller controller = null;
        if (!TrackingPermissionController.Companion.isCompleted(this)) {
            controller = new TrackingPermissionController();
        } else if (session.isLoggedOut()) {
            controller = createSignInForIntent();
        } else if (ServiceLocator2.getAuthManager().needsDeviceLogin()) {
            controller = createDetailController();
            clearDeepLink();
        } else if (profile != null) {
            controller = createDetailWithSync();
            clearDeepLink();
        } else if (!PreferenceStores.getPinStore().hasPin()) {
            controller = createSignInController();
        } else {
            controller = createStartController();
        }
        if (controller != null) {
            Controller current = router.getControllerWithTag(CURRENT_CONTROLLER_KEY);
            // An already shown main controller is reused instead of being replaced
            if (current == null || current.getClass() != BaseMainController.class || (current.getClass() != controller.getClass() && controller.getClass() != FetchProfileController.class)) {
                router.setRoot(RouterTransaction.with(controller).tag(CURRENT_CONTROLLER_KEY).pushChangeHandler(new FadeChangeHandler()).popChangeHandler(new FadeChangeHandler()));
            } else {
                // When the shown main controller is reused, the link comes straight from the
                // intent if the chosen controller is a profile fetch. Otherwise it comes from the
                // just-built main controller, which already took it out of the intent and is then
                // dropped.
                ProfileSelection profileSelection = controller instanceof FetchProfileController
                        ? takeDeepLink()
                        : ((BaseMainController) controller).getDeepLink();
                BaseMainController mainController = (BaseMainController) current;
                mainController.openScreen(profileSelection);
            }
        }
    }

    private Controller createDetailController() {
        return new BaseMainController(takeDeepLink());
    }

    private Controller createSignInController() {
        return new SignInController(SignInFlow.SignInState.LOGIN_PIN);
    }

    private Controller createStartController() {
        return new FetchProfileController();
    }

    private Controller createDetailWithSync() {
        lifecycleBinder.refresh();
        return new BaseMainController(takeDeepLink());
    }

    /**
     * Starts sign-in at START unless the intent names a state under EXTRA_SIGNIN_OPEN_KEY; the
     * extra is removed after reading, so routing again falls back to START.
     */
    private Controller createSignInForIntent() {
        SignInFlow.SignInState signInState = SignInFlow.SignInState.START;

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_SIGNIN_OPEN_KEY)) {
            // The extra must hold a SignInFlow.SignInState, or this cast throws.
            signInState = (SignInFlow.SignInState) getIntent().getExtras().getSerializable(EXTRA_SIGNIN_OPEN_KEY);
            getIntent().removeExtra(EXTRA_SIGNIN_OPEN_KEY);
        }

        return new SignInController(signInState, null);
    }

    /**
     * Returns true only for a link that parses to a UriDeepLink. That link is cleared, and opened
     * in the browser when it has a URI, and it counts as handled even without one. Other link
     * kinds and parse failures return false and leave the intent as it is for routing.
     */
    private boolean handleDeepLinkUri() {
        Intent intent = getIntent();
        if (DeepLinks.INSTANCE.extractUri(intent) != null) {
            try {
                DeepLink link = DeepLinks.INSTANCE.fromIntent(intent);
                if (link instanceof UriDeepLink) {
                    if (((UriDeepLink) link).getUri() != null) {
                        Navigator.openBrowser(this, ((UriDeepLink) link).getUri().toString());
                    }
                    clearDeepLink();
                    return true;
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        return false;
    }

    @Override
    public void onPinConfirmed() {
        routeToRoot();
    }

    /**
     * Ignores a state equal to the last one handled. Logging out reroutes only while a signed-in
     * screen (main or profile fetch) is the root, and logging in reroutes only when device login
     * is still needed. Routing is posted to the main looper, so it runs after this callback
     * returns rather than inside it.
     */
    @Override
    public void handleLoggedInState(AuthStore.LoginState loggedInState) {
        if (loggedInState.equals(lastLoginState)) {
            return;
        }
        lastLoginState = loggedInState;
        if (loggedInState.isLoggedOut()) {
            Controller controller = router.getControllerWithTag(CURRENT_CONTROLLER_KEY);
            if (controller instanceof BaseMainController || controller instanceof FetchProfileController) {
                new Handler(getMainLooper()).post(this::routeToRoot);
            }
        } else if (loggedInState.isLoggedIn() && ServiceLocator2.getAuthManager().needsDeviceLogin()) {
            new Handler(getMainLooper()).post(this::routeToRoot);
        }
    }

    public void dismissOverlay() {
        if (overlay != null) {
            overlay.show();
        }
    }

    public void resetToRoot() {
        routeToRoot();
    }

    @Override
    public void onProfile(Profile profile) {
        routeToScreen(profile);
    }

    /**
     * The router gets the back press first; the activity's default handling runs only when the
     * router has nothing to pop.
     */
    @Override
    public void onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed();
            // From API 31 the default back on a task's root activity may move the task to the
            // background instead of finishing it; finish() makes this activity close in either
            // case.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        FrameLayout decorView = findViewById(R.id.rootContainer);

        // The overlay is attached only when the date range check emits true; the subscription is
        // disposed in onDestroy.
        loginSubscription = new DateRangeChecker(new Date()).observeInRange().filter(o -> o).subscribe(o -> attachOverlay(decorView, o));
        // session must be set before routeToRoot below, which reads it.
        session = ServiceLocator2.getAuthManager();
        if (savedInstanceState != null) {
            lastLoginState = (AuthStore.LoginState) savedInstanceState.getSerializable(LAST_STATE_KEY);
        }

        // With a saved state, Conductor restores the controller stack here, so a recreated
        // activity already has a root and skips the routing below.
        router = Conductor.attachRouter(this, decorView, savedInstanceState);
        // Routing runs only when router.hasRootController() is false. A link handled as a URI opens the browser
        // and finishes the activity without showing any controller.
        if (!router.hasRootController()) {
            if (handleDeepLinkUri()) {
                finish();
                return;
            }
            routeToRoot();
        }

        // Logged on every creation, including a recreation from saved state.
        AnalyticsTracker.getInstance(getApplicationContext())
                .logEvent(DeeplinkEventFactory.createValidAppOpenEvent(getIntent()));
        FeatureFlags.INSTANCE.reset();

        lifecycleBinder.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleBinder.stop();
        if (loginSubscription != null) {
            loginSubscription.dispose();
        }
        if (overlay != null) {
            overlay.release();
        }
    }

    /**
     * The new intent replaces getIntent() before handleDeepLinkUri and routeToRoot run, since both
     * read the link from it. An intent without a link URI changes no screen. A link of another
     * kind goes through routeToRoot, which passes it on through openScreen when a main controller
     * is already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Uri deepLinkUri = DeepLinks.INSTANCE.extractUri(intent);
            setIntent(intent);
            if (deepLinkUri != null && !handleDeepLinkUri()) {
                routeToRoot();
            }
            AnalyticsTracker.getInstance(getApplicationContext())
                    .logEvent(DeeplinkEventFactory.createOpenEvent(intent));
        }
    }

    /**
     * Sensor use follows visibility: it is stopped here and restarted in onResume whenever the
     * overlay exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (overlay != null) {
            overlay.stopSensors();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (overlay != null) {
            overlay.startSensors();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(LAST_STATE_KEY, lastLoginState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleBinder.refresh();
    }
}
