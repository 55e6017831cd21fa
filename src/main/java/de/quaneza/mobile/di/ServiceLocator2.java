/*
 * Central static registry that builds and caches the app's services. init must run first: it
 * stores the application context, sets up PreferenceStores, creates the auth manager and restores
 * the saved endpoint. Restoring the endpoint goes through setEndpoint, which builds the shared
 * gateway factory and profile id store. Most provide methods build their instance on first call
 * from those shared fields plus the common scheduler, then return the cached one, so an instance
 * keeps whatever gateway factory existed when it was built. reset drops many cached services so
 * the next call rebuilds them, while clearAll empties their caches but keeps the instances.
 */
package de.quaneza.mobile.di;

import android.app.Application;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import de.quaneza.mobile.R;
import de.quaneza.mobile.ScreenshotFlagController;
import de.quaneza.mobile.ScreenshotPreferences;
import de.quaneza.mobile.analytics.hints.ReviewPromptStore;
import de.quaneza.mobile.appointment.DoctorRepositoryImpl;
import de.quaneza.mobile.core.DefaultSchedulers;
import de.quaneza.mobile.core.ExecutorSchedulers;
import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.address.AddressInteractor;
import de.quaneza.mobile.address.ZipValidator;
import de.quaneza.mobile.appupdate.VersionChecker;
import de.quaneza.mobile.cache.ApiClient;
import de.quaneza.mobile.cache.JsonMapper;
import de.quaneza.mobile.interactions.InteractionsInteractor;
import de.quaneza.mobile.interactions.InteractionsRecorder;
import de.quaneza.mobile.pin2.Startable;
import de.quaneza.mobile.data.appointment.AppointmentInteractor;
import de.quaneza.mobile.data.appointment.IDoctorRepository;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.auth.AuthInteractor;
import de.quaneza.mobile.data.auth.AuthStore;
import de.quaneza.mobile.data.auth.ProfileIdStore;
import de.quaneza.mobile.data.chat.ChatInteractor;
import de.quaneza.mobile.data.deductible.DeductibleInteractor;
import de.quaneza.mobile.data.documents.DocumentsInteractor;
import de.quaneza.mobile.data.documents.DocumentExportManager;
import de.quaneza.mobile.data.documents.DocumentUploadManager;
import de.quaneza.mobile.data.documents.payment.PaymentProvider;
import de.quaneza.mobile.data.documents.payment.GiniTokenInteractor;
import de.quaneza.mobile.data.feedback.FeedbackInteractor;
import de.quaneza.mobile.data.healthcheckups.CheckupRepository;
import de.quaneza.mobile.data.healthprompt.HealthPromptInteractor;
import de.quaneza.mobile.data.healthx.HealthXRepository;
import de.quaneza.mobile.data.notifications.NotificationsRepository;
import de.quaneza.mobile.data.notifications.PushDataSource;
import de.quaneza.mobile.data.profile.ProfileFeature;
import de.quaneza.mobile.data.profile.ProfileRepository;
import de.quaneza.mobile.data.profile.faq.FaqRepository;
import de.quaneza.mobile.data.referral.ReferralRepository;
import de.quaneza.mobile.data.tariff.TariffPremiumRepository;
import de.quaneza.mobile.data.tariff.TariffProviderImpl;
import de.quaneza.mobile.data.tariff.TariffRepository;
import de.quaneza.mobile.data.timeline.TimelineInteractor;
import de.quaneza.mobile.data.todos.ToDoRepository;
import de.quaneza.mobile.data.todos.ToDoRepositoryImpl;
import de.quaneza.mobile.data.transfer.FileUploader;
import de.quaneza.mobile.data.util.KeyValueStore;
import de.quaneza.mobile.data.util.SharedPreferencesStore;
import de.quaneza.mobile.hint.HintLookup;
import de.quaneza.mobile.hint.HintRegistry;
import de.quaneza.mobile.main.documents.payment.GiniSessionProvider;
import de.quaneza.mobile.main.profile.faq.FaqRepositoryImpl;
import de.quaneza.mobile.notifications.PushNotificationReceiver;
import de.quaneza.mobile.settings.LanguageSettings;
import de.quaneza.mobile.support.ConsentStore;
import de.quaneza.mobile.support.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n.a.a.b.a.l_2;

import net.melviren.android.health.sdk.GiniHealth;

public class ServiceLocator2 {

    private static final String ENDPOINT_INDEX_KEY = "endpoint_index";
    /**
     * Scheduler shared by most services; the profile, chat and documents services also get their
     * own ExecutorSchedulers instances.
     */
    private static Schedulers executors = new DefaultSchedulers();
    /**
     * One doctor repository per customer id, filled by provideDoctorRepository and never emptied
     * by reset.
     */
    private static Map<String, IDoctorRepository> doctorRepositories = new HashMap<>();
    private static GiniTokenInteractor paymentInteractor;
    private static PaymentProvider paymentRepository;
    private static GiniHealth giniHealth;
    private static FaqRepository faqRepository;
    private static ToDoRepository todoRepository;
    private static HealthXRepository healthXInteractor;
    private static AppointmentInteractor appointmentInteractor;
    private static InteractionsRecorder paymentApi;
    private static VersionChecker killSwitch;
    private static InteractionsInteractor mediaInteractor;
    private static LanguageSettings languageSettings;

    /**
     * Holds the application context rather than an activity, which is why the static-field lint
     * warning is suppressed.
     */
    @android.annotation.SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Rebuilt on every setEndpoint; services created before a switch keep the factory they
     * captured until reset clears them.
     */
    private static AuthGatewayFactory gatewayFactory;
    private static AuthInteractor authManager;
    private static ProfileIdStore secureStore;
    private static ProfileRepository profileInteractor;
    private static TariffRepository tariffInteractor;
    private static FeedbackInteractor feedbackInteractor;
    private static ChatInteractor chatInteractor;
    private static AddressInteractor doctorInteractor;
    private static TimelineInteractor timelineInteractor;
    private static HealthPromptInteractor healthPromptInteractor;
    private static DocumentsInteractor documentsInteractor;
    private static DocumentUploadManager paymentsInteractor;
    private static ReferralRepository referralInteractor;
    private static FileUploader transferInteractor;
    private static HintLookup analyticsService;
    private static PushDataSource notificationScheduler;
    private static NotificationsRepository notificationsInteractor;
    private static CheckupRepository healthCheckupsInteractor;
    private static DeductibleInteractor deductibleInteractor;
    private static ConsentStore remoteConfig;
    private static ScreenshotPreferences sdkConfig;
    private static ScreenshotFlagController appStarter;
    private static DocumentExportManager documentsFacade;
    private static AppUpdateManager appUpdateManager;
    private static TariffPremiumRepository tariffSettingsInteractor;
    private static Startable endpointListener;

    private ServiceLocator2() {
    }

    @org.jetbrains.annotations.NotNull
    public static List<Integer> featureHintList() {
        List<Integer> featureHints = new ArrayList<>();
        featureHints.add(R.string.inter_view_featurehint_chat_resolve);
        featureHints.add(R.string.inter_view_featurehint_chat_attach_doc);
        featureHints.add(R.string.inter_view_featurehint_profile_settings);
        featureHints.add(R.string.inter_view_featurehint_profile_tariffs_card_swipe);
        featureHints.add(R.string.inter_view_featurehint_document_paid_mark);
        featureHints.add(R.string.inter_touch_timeline_open_checkups);
        featureHints.add(R.string.inter_touch_global_cta);
        featureHints.add(R.string.inter_view_featurehint_global_cta);
        featureHints.add(R.string.inter_view_featurehint_document_swipe_action_export);
        featureHints.add(R.string.inter_view_featurehint_document_swipe_action_paid_mark);
        featureHints.add(R.string.inter_view_featurehint_document_filter);
        featureHints.add(R.string.inter_view_onboarding_scan);
        featureHints.add(R.string.inter_view_featurehint_benefits_search);
        featureHints.add(R.string.inter_view_featurehint_chat_archive);
        featureHints.add(R.string.inter_view_featurehint_todo);
        return featureHints;
    }

    @org.jetbrains.annotations.NotNull
    public static List<ProfileFeature> getAllProfileValues() {
        return Arrays.asList(ProfileFeature.values());
    }

    /**
     * Not synchronized, unlike many other providers; reset clears it, so it is rebuilt with the
     * gateway factory current at that time.
     */
    public static GiniTokenInteractor providePaymentInteractor() {
        if (paymentInteractor == null) {
            paymentInteractor = new GiniTokenInteractor(gatewayFactory, executors);
        }

        return paymentInteractor;
    }

    /**
     * The activity is only used when the instance is first built; later calls return the cached
     * one tied to the first activity's lifecycle scope until reset drops it.
     */
    public static PaymentProvider providePaymentRepository(final androidx.appcompat.app.AppCompatActivity activity) {
        if (paymentRepository == null) {
            final GiniHealth giniHealth = provideGiniHealth();

            paymentRepository = new de.quaneza.mobile.main.documents.payment.PaymentProvider(giniHealth, LifecycleOwnerKt.getLifecycleScope(activity), executors);
        }

        return paymentRepository;
    }

    /**
     * Built on the shared interactions recorder; reset leaves it in place, so it survives an
     * endpoint switch or logout.
     */
    public static InteractionsInteractor provideInteractionsInteractor() {
        if (mediaInteractor == null) {
            final ReviewPromptStore reviewPromptStore = new ReviewPromptStore(provideInteractionsRecorder());
            mediaInteractor = new InteractionsInteractor(reviewPromptStore, executors);
        }

        return mediaInteractor;
    }

    /**
     * Captures the gateway factory and profile id store current at creation; many other providers
     * call this, so it is usually created as a side effect of them.
     */
    public static synchronized ProfileRepository provideProfileInteractor() {
        if (profileInteractor == null) {
            profileInteractor = new ProfileRepository(gatewayFactory, new ExecutorSchedulers(), secureStore);
        }

        return profileInteractor;
    }

    public static ReferralRepository provideReferralInteractor() {
        if (referralInteractor == null) {
            referralInteractor = new ReferralRepository(gatewayFactory, executors);
        }

        return referralInteractor;
    }

    public static ScreenshotFlagController getAppStarter() {
        return appStarter;
    }

    /**
     * Returns one cached listener: onStart switches to the API endpoint and onStop to FREEMIUM.
     * Each switch persists the choice and rebuilds the gateway factory, but only services created
     * afterwards see the new factory.
     */
    public static Startable provideTariffListener() {
        if (endpointListener == null) {
            endpointListener = new Startable() {
                @Override public void onStart() {
                    setEndpoint(Endpoint.API);
                }

                @Override public void onStop() {
                    setEndpoint(Endpoint.FREEMIUM);
                }
            };
        }

        return endpointListener;
    }

    /**
     * The tariff provider always targets the FREEMIUM endpoint URL, whatever endpoint is selected,
     * while the gateway factory follows the current selection. It also creates the language
     * settings as a side effect.
     */
    public synchronized static TariffRepository provideTariffInteractor() {
        if (tariffInteractor == null) {
            tariffInteractor = new TariffRepository(
                gatewayFactory,
                provideProfileInteractor(),
                executors,
                provideLanguageSettings(appContext),
                new TariffProviderImpl(
                    new ApiClient(
                        new UserAgentProvider(
                            appContext,
                            ConsentStore.ConsentStoreFactory.getInstance(appContext).getEndpointUrl(appContext, Endpoint.FREEMIUM)
                        )
                    )
                )
            );
        }

        return tariffInteractor;
    }

    public synchronized static TariffPremiumRepository provideTariffSettingsInteractor() {
        if (tariffSettingsInteractor == null) {
            tariffSettingsInteractor = new TariffPremiumRepository(gatewayFactory, provideProfileInteractor(), executors);
        }

        return tariffSettingsInteractor;
    }

    public synchronized static TimelineInteractor provideTimelineInteractor() {
        if (timelineInteractor == null) {
            timelineInteractor = new TimelineInteractor(gatewayFactory, provideProfileInteractor(), getNotificationScheduler(), executors);
        }

        return timelineInteractor;
    }

    @org.jetbrains.annotations.NotNull
    public static ToDoRepository provideTodoRepository() {
        if (todoRepository == null) {
            todoRepository = new ToDoRepositoryImpl(gatewayFactory, executors);
        }

        return todoRepository;
    }

    @Nullable
    public synchronized static LanguageSettings getLanguageSettings() {
        return languageSettings;
    }

    /**
     * Private; only providePaymentsInteractor uses it, and reset clears it together with that
     * interactor.
     */
    private static synchronized FileUploader provideTransferInteractor() {
        if (transferInteractor == null) {
            transferInteractor = new FileUploader(gatewayFactory, executors);
        }

        return transferInteractor;
    }

    public static void init(final Context context) {
        // The context is stored first because PreferenceStores and setEndpoint both read
        // appContext.
        appContext = context.getApplicationContext();
        PreferenceStores.initialize(appContext);

        // The auth manager must exist before the endpoint is restored, because setEndpoint calls
        // initGateway on it.
        authManager = new AuthInteractor(executors, new AuthStore(PreferenceStores.getSecureStore()), PreferenceStores.getPermanentSettings());

        // Restores the endpoint that was selected last time.
        final KeyValueStore secureStore = PreferenceStores.getSecureStore();
        // A missing value reads as 0, which maps to API; a stored 1 restores FREEMIUM. A value
        // outside 0..1 would throw when indexing values().
        final int endpointIndex = secureStore.getIntOrZero("endpoint_index");
        setEndpoint(Endpoint.values()[endpointIndex]);

        remoteConfig = ConsentStore.ConsentStoreFactory.getInstance(context);
        sdkConfig = new ScreenshotPreferences(PreferenceStores.getSettingsStore());
        // The cast is applied to the context passed in, not to appContext, so init needs the
        // Application itself or it throws ClassCastException.
        appStarter = new ScreenshotFlagController((Application) context, sdkConfig);
        notificationScheduler = new PushNotificationReceiver(context);
    }

    /**
     * Nulls only the services listed here so they are rebuilt on next use. The interactions
     * interactor and recorder, kill switch, language settings, app update manager, doctor
     * repositories, auth manager, gateway factory and endpoint listener are kept.
     */
    public synchronized static void reset() {
        profileInteractor = null;
        tariffInteractor = null;
        chatInteractor = null;
        timelineInteractor = null;
        healthPromptInteractor = null;
        documentsInteractor = null;
        documentsFacade = null;
        paymentsInteractor = null;
        transferInteractor = null;
        notificationsInteractor = null;
        healthCheckupsInteractor = null;
        tariffSettingsInteractor = null;
        feedbackInteractor = null;
        appointmentInteractor = null;
        deductibleInteractor = null;
        doctorInteractor = null;
        healthXInteractor = null;
        paymentInteractor = null;
        giniHealth = null;
        paymentRepository = null;
        faqRepository = null;
        todoRepository = null;
        analyticsService = null;
        referralInteractor = null;
    }

    public static void setEndpoint(final Endpoint type) {
        // Persists the selection and rebuilds the gateway factory for the new endpoint.
        PreferenceStores.getSecureStore().putInt("endpoint_index", type.ordinal());

        // The base URL for the chosen endpoint comes from the ConsentStore factory; this user
        // agent provider is shared by the auth gateway and the main gateway factory.
        final UserAgentProvider userAgentProvider = new UserAgentProvider(appContext, ConsentStore.ConsentStoreFactory.getInstance(appContext).getEndpointUrl(appContext, type));
        authManager.initGateway(userAgentProvider);
        // A new profile id store is created on each switch; services built earlier keep their old
        // instance until reset.
        secureStore = new ProfileIdStore(PreferenceStores.getSecureStore());
        gatewayFactory = new AuthGatewayFactory(userAgentProvider, authManager, secureStore);
        // The image loader is set up again so image requests also use the new gateway factory.
        ImageLoader.setup(appContext, gatewayFactory);
    }

    public static void clearAll() {
        // These calls go through the providers, so any service not yet built is created just to be
        // cleared.
        provideTimelineInteractor().clearCache();
        provideHealthPromptInteractor().clearCache();
        provideDocumentsInteractor().clearCaches();
        provideHealthCheckupsInteractor().clearCache();
        provideTariffSettingsInteractor().clear();
        provideTariffInteractor().clear();
        provideAppointmentInteractor().clearCache();
        provideDeductibleInteractor().clear();
        provideHealthXInteractor().clearCache();
        provideFaqRepository().clear();
        provideTodoRepository().clear();

        // The payment repository is checked directly because building it needs an activity, which
        // is not available here.
        if (paymentRepository != null) {
            paymentRepository.reset();
        }

        ServiceLocator3.Factory.clearCaches();
    }

    /**
     * Unsynchronized lazy init; reset clears it, so it is rebuilt with the current gateway
     * factory.
     */
    public static AddressInteractor provideDoctorInteractor() {
        if (doctorInteractor == null) {
            doctorInteractor = new AddressInteractor(gatewayFactory, executors);
        }

        return doctorInteractor;
    }

    /**
     * The first caller's context creates the update manager; it survives reset and later contexts
     * are ignored.
     */
    public static AppUpdateManager provideAppUpdateManager(final Context context) {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }

        return appUpdateManager;
    }

    @org.jetbrains.annotations.NotNull
    public static Context getAppContext() {
        return appContext;
    }

    public static AppointmentInteractor provideAppointmentInteractor() {
        if (appointmentInteractor == null) {
            // Uses its own endpoint from resources rather than the selected API or FREEMIUM one,
            // while sharing the auth manager and profile id store current at creation.
            final UserAgentProvider endpoint = new UserAgentProvider(appContext, appContext.getString(R.string.doctor_appointment_endpoint));
            final AuthGatewayFactory gatewayFactory = new AuthGatewayFactory(endpoint, authManager, secureStore);
            appointmentInteractor = new AppointmentInteractor(gatewayFactory, new ServiceLocator(), new ZipValidator(), executors);
        }

        return appointmentInteractor;
    }

    public synchronized static AuthInteractor getAuthManager() {
        return authManager;
    }

    /**
     * The selected profile id, shared by the gateways and the profile repository; replaced on each
     * setEndpoint.
     */
    public static ProfileIdStore getSessionProvider() {
        return secureStore;
    }

    public static ScreenshotPreferences getSdkConfig() {
        return sdkConfig;
    }

    public synchronized static ChatInteractor provideChatInteractor() {
        if (chatInteractor == null) {
            // The endpoint string is passed both to the gateway factory and to the interactor
            // itself, along with the stored device id and the chat store over session preferences.
            final String chatEndpoint = appContext.getString(R.string.chat_endpoint);
            final AuthGatewayFactory gatewayFactory = new AuthGatewayFactory(new UserAgentProvider(appContext, chatEndpoint), authManager, secureStore);
            chatInteractor = new ChatInteractor(
                gatewayFactory,
                provideProfileInteractor(),
                chatEndpoint,
                PreferenceStores.getPermanentSettings().getDeviceId(),
                PreferenceStores.getChatStore(),
                new ExecutorSchedulers()
            );
        }

        return chatInteractor;
    }

    public static DeductibleInteractor provideDeductibleInteractor() {
        if (deductibleInteractor == null) {
            deductibleInteractor = new DeductibleInteractor(gatewayFactory, executors);
        }

        return deductibleInteractor;
    }

    @org.jetbrains.annotations.NotNull
    public static IDoctorRepository provideDoctorRepository(final String customerId) {
        // Unsynchronized map access: each customer id gets its own preferences file named after
        // that id, created on first request and reused afterwards.
        IDoctorRepository doctorRepository = doctorRepositories.get(customerId);

        if (doctorRepository == null) {
            final SharedPreferencesStore store = new SharedPreferencesStore(appContext, customerId);
            doctorRepository =  new DoctorRepositoryImpl(store, new JsonMapper());
            doctorRepositories.put(customerId, doctorRepository);
        }

        return doctorRepository;
    }

    public synchronized static DocumentUploadManager providePaymentsInteractor() {
        if (paymentsInteractor == null) {
            paymentsInteractor = new DocumentUploadManager(gatewayFactory, provideTransferInteractor(), executors);
        }

        return paymentsInteractor;
    }

    /**
     * Wraps the documents interactor; reset clears both, so a rebuilt facade wraps a rebuilt
     * interactor.
     */
    public static DocumentExportManager provideDocumentsRepository() {
        if (documentsFacade == null) {
            documentsFacade = new DocumentExportManager(provideDocumentsInteractor());
        }

        return documentsFacade;
    }

    public synchronized static DocumentsInteractor provideDocumentsInteractor() {
        if (documentsInteractor == null) {
            final ProfileRepository profileInteractor = provideProfileInteractor();
            // Receives the shared scheduler plus two separate ExecutorSchedulers instances, so
            // document work runs on more than the common scheduler.
            documentsInteractor = new DocumentsInteractor(
                gatewayFactory,
                profileInteractor,
                executors,
                new ExecutorSchedulers(),
                new ExecutorSchedulers()
            );
        }

        return documentsInteractor;
    }

    @org.jetbrains.annotations.NotNull
    public static FaqRepository provideFaqRepository() {
        if (faqRepository == null) {
            final ApiClient apiClient =
                new ApiClient(
                    new UserAgentProvider(
                        appContext,
                        ConsentStore.ConsentStoreFactory.getInstance(appContext).getEndpointUrl(appContext, Endpoint.FREEMIUM)
                    )
                );
            faqRepository = new FaqRepositoryImpl(apiClient, executors);
        }

        return faqRepository;
    }

    /**
     * Built from the hints the registry returns at creation; reset clears it, so the next call
     * builds a new registry over the same interactions recorder.
     */
    public static HintLookup provideAnalyticsService() {
        if (analyticsService == null) {
            final HintRegistry registry = new HintRegistry(provideInteractionsRecorder());
            analyticsService = new HintLookup(registry.getHints());
        }

        return analyticsService;
    }

    public static FeedbackInteractor provideFeedbackInteractor() {
        if (feedbackInteractor == null) {
            feedbackInteractor = new FeedbackInteractor(gatewayFactory, provideProfileInteractor(), executors);
        }

        return feedbackInteractor;
    }

    public static ConsentStore getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Cached until reset; the payment repository is built on this instance.
     */
    public static GiniHealth provideGiniHealth() {
        if (giniHealth == null) {
            final l_2 builder = new l_2(appContext, new GiniSessionProvider());
            giniHealth = new GiniHealth(builder.a());
        }

        return giniHealth;
    }

    public synchronized static CheckupRepository provideHealthCheckupsInteractor() {
        if (healthCheckupsInteractor == null) {
            healthCheckupsInteractor = new CheckupRepository(gatewayFactory, provideProfileInteractor(), executors);
        }

        return healthCheckupsInteractor;
    }

    /**
     * Gets the health-prompt preferences from PreferenceStores, which are null unless
     * PreferenceStores.initialize has run through init.
     */
    public synchronized static HealthPromptInteractor provideHealthPromptInteractor() {
        if (healthPromptInteractor == null) {
            final String endpoint = appContext.getString(R.string.health_prompts_endpoint);
            healthPromptInteractor = new HealthPromptInteractor(
                new AuthGatewayFactory(new UserAgentProvider(appContext, endpoint), authManager, secureStore),
                provideProfileInteractor(),
                executors,
                PreferenceStores.getHealthPromptsPreferences()
            );
        }

        return healthPromptInteractor;
    }

    public static HealthXRepository provideHealthXInteractor() {
        if (healthXInteractor == null) {
            final String endpoint = appContext.getString(R.string.health_x_endpoint);
            healthXInteractor = new HealthXRepository(
                new AuthGatewayFactory(new UserAgentProvider(appContext, endpoint), authManager, secureStore),
                provideProfileInteractor(),
                executors
            );
        }

        return healthXInteractor;
    }

    /**
     * One recorder over the interactions store from PreferenceStores; both the interactions
     * interactor and the analytics hints read through it.
     */
    public synchronized static InteractionsRecorder provideInteractionsRecorder() {
        if (paymentApi == null) {
            paymentApi = new InteractionsRecorder(
                PreferenceStores.getPaymentSettings()
            );
        }

        return paymentApi;
    }

    /**
     * Keeps its state in a dedicated "kill_switch" preferences file and uses a plain endpoint
     * provider without the auth gateway; reset leaves it in place.
     */
    public synchronized static VersionChecker provideKillSwitch() {
        if (killSwitch == null) {
            final UserAgentProvider endpoint =
                new UserAgentProvider(
                    appContext,
                    appContext.getString(R.string.killswitch_endpoint)
                );
            killSwitch =
                new VersionChecker(
                    endpoint,
                    executors,
                    new SharedPreferencesStore(appContext, "kill_switch")
                );
        }

        return killSwitch;
    }

    /**
     * The context is only used on the first call to create the "language_settings" preferences.
     */
    public synchronized static LanguageSettings provideLanguageSettings(final Context context) {
        if (languageSettings == null) {
            languageSettings = new LanguageSettings(
                new SharedPreferencesStore(context, "language_settings")
            );
        }

        return languageSettings;
    }

    public static PushDataSource getNotificationScheduler() {
        return notificationScheduler;
    }

    /**
     * Uses its own notifications endpoint from resources and does not depend on the profile
     * repository.
     */
    public synchronized static NotificationsRepository provideNotificationsInteractor() {
        if (notificationsInteractor == null) {
            final String endpoint = appContext.getString(R.string.notifications_endpoint);
            notificationsInteractor = new NotificationsRepository(
                new AuthGatewayFactory(new UserAgentProvider(appContext, endpoint), authManager, secureStore),
                executors
            );
        }

        return notificationsInteractor;
    }

    /**
     * The constant's ordinal is what gets persisted under "endpoint_index", so reordering or
     * inserting constants changes which endpoint a stored index restores.
     */
    public enum Endpoint {
        API(R.string.api_endpoint, R.string.pref_api_endpoint),
        FREEMIUM(R.string.freemium_endpoint, R.string.pref_freemium_endpoint);

        private final int labelResId;
        private final int keyResId;

        Endpoint(@StringRes final int labelResId, @StringRes final int keyResId) {
            this.labelResId = labelResId;
            this.keyResId = keyResId;
        }

        public int getKeyResId() {
            return keyResId;
        }

        @StringRes
        public int getLabelResId() {
            return labelResId;
        }
    }
}
