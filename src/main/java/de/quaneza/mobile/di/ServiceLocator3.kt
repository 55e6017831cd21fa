/*
 * Builds the ViewModels and ViewModel factories for the app's screens by wiring small use cases
 * onto interactors and repositories taken from one shared ServiceLocator and from ServiceLocator2.
 * Every entry point lives in the companion object Factory, so callers use it statically. Each call
 * constructs fresh use-case objects. The interactors underneath come from locator() or from four
 * interactor factories that are built lazily on first read and then reused. Methods return either
 * a ready ViewModel or a factory: ExtrasViewModelFactory subclasses whose createViewModel ignores
 * modelClass, or AbstractSavedStateViewModelFactory objects that thread a SavedStateHandle into
 * the ViewModel. clearCaches resets the chat and timeline factory caches.
 */
package de.quaneza.mobile.di

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistryOwner
import de.quaneza.mobile.data.appointment.AppointmentAvailabilityChecker
import de.quaneza.mobile.data.appointment.AppointmentConsentViewModel
import de.quaneza.mobile.data.auth.LogoutAction
import de.quaneza.mobile.data.chat.ChatMessageActions
import de.quaneza.mobile.data.chat.ConversationDetailViewModel as ChatStatusViewModel
import de.quaneza.mobile.data.chat.ChatViewModel
import de.quaneza.mobile.data.chat.ConnectionStateViewModel
import de.quaneza.mobile.data.chat.MessageActionsViewModel
import de.quaneza.mobile.data.chat.VideoConsultationStatusUseCase
import de.quaneza.mobile.data.chat.VideoConsultationViewModel
import de.quaneza.mobile.data.chat.conversation.ConversationDetailViewModel
import de.quaneza.mobile.data.chat.conversation.ConversationListViewModel
import de.quaneza.mobile.data.chat.conversation.ObserveMessagesUseCase
import de.quaneza.mobile.data.chat.conversation.ReopenConversationUseCase
import de.quaneza.mobile.data.documents.DocumentChangeNotifier
import de.quaneza.mobile.data.documents.DocumentListLoader
import de.quaneza.mobile.data.documents.DocumentScanFlowPresenter
import de.quaneza.mobile.data.documents.DocumentScanViewModel
import de.quaneza.mobile.data.documents.DocumentItemsFactory
import de.quaneza.mobile.data.documents.DocumentUploadViewModel
import de.quaneza.mobile.data.documents.DocumentsMasterViewModel
import de.quaneza.mobile.data.documents.PaidChangeObserver
import de.quaneza.mobile.data.documents.ScanAlertSource
import de.quaneza.mobile.data.documents.ScanViewModel
import de.quaneza.mobile.data.documents.UnreadDocumentsCounter
import de.quaneza.mobile.data.documents.UploadEligibility
import de.quaneza.mobile.data.documents.payment.PayableDocumentMapper
import de.quaneza.mobile.data.documents.payment.PayableDocumentsTracker
import de.quaneza.mobile.data.documents.payment.PaymentAvailabilityUseCase
import de.quaneza.mobile.data.documents.payment.PaymentPromptUseCase
import de.quaneza.mobile.data.documents.payment.PaymentProvidersUseCase
import de.quaneza.mobile.data.documents.payment.PaymentVerifierUseCase
import de.quaneza.mobile.data.documents.payment.SupportsPaymentUseCase
import de.quaneza.mobile.data.feedback.FeedbackSubmitter
import de.quaneza.mobile.data.healthcheckups.AvailabilityWithCountUseCase
import de.quaneza.mobile.data.healthcheckups.CheckupAvailabilityUseCase
import de.quaneza.mobile.data.healthcheckups.CheckupDetailViewModel
import de.quaneza.mobile.data.healthcheckups.CheckupsListUseCase
import de.quaneza.mobile.data.healthcheckups.HealthCheckupFeesViewModel
import de.quaneza.mobile.data.healthcheckups.HealthCheckupViewModel
import de.quaneza.mobile.data.healthcheckups.ProfileCheckupsViewModel
import de.quaneza.mobile.data.healthprompt.HealthPromptDismisser
import de.quaneza.mobile.data.healthprompt.VisibleHealthPrompts
import de.quaneza.mobile.data.healthx.HealthXScreenResolver
import de.quaneza.mobile.data.healthx.HealthXViewModel
import de.quaneza.mobile.data.notifications.GetNotificationStateUseCase
import de.quaneza.mobile.data.notifications.NotificationSettingsViewModel
import de.quaneza.mobile.data.notifications.SetNotificationEnabledUseCase
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.BankAccountDeleteUseCase
import de.quaneza.mobile.data.profile.ConsentChangeUseCase
import de.quaneza.mobile.data.profile.LanguageSelectionViewModel
import de.quaneza.mobile.data.profile.PrimaryProfileSource
import de.quaneza.mobile.data.profile.ProfileIdSource
import de.quaneza.mobile.data.profile.ProfileListLoader
import de.quaneza.mobile.data.profile.ProfileSelectionViewModel
import de.quaneza.mobile.data.profile.ReferralViewModel
import de.quaneza.mobile.data.profile.benefits.BenefitSearch
import de.quaneza.mobile.data.profile.benefits.BenefitsFetcher
import de.quaneza.mobile.data.profile.benefits.BenefitsViewModel
import de.quaneza.mobile.data.profile.benefits.BenefitsWithTariffUseCase
import de.quaneza.mobile.data.profile.changepersonal.ChangePersonalDataUseCase
import de.quaneza.mobile.data.profile.changepersonal.ChangePersonalDataViewModel
import de.quaneza.mobile.data.profile.faq.FaqSearchUseCase
import de.quaneza.mobile.data.profile.faq.GetFaqItemsUseCase
import de.quaneza.mobile.data.profile.validation.AddChildUseCase
import de.quaneza.mobile.data.profile.validation.AddChildViewModel
import de.quaneza.mobile.data.profile.validation.NameValidator
import de.quaneza.mobile.data.profile.validation.NewbornDateValidator
import de.quaneza.mobile.data.profile.validation.NewbornTimeUseCase
import de.quaneza.mobile.data.profile.validation.NonDentalProfileUseCase
import de.quaneza.mobile.data.timeline.AddressFormatter
import de.quaneza.mobile.data.timeline.EventViewModel
import de.quaneza.mobile.data.timeline.MarkEventReadUseCase
import de.quaneza.mobile.data.timeline.TimelineAvailabilityUseCase
import de.quaneza.mobile.data.timeline.TimelineEventUseCase
import de.quaneza.mobile.data.timeline.TimelineItemsUseCase
import de.quaneza.mobile.data.timeline.TimelineLoader
import de.quaneza.mobile.data.timeline.TimelineSearch
import de.quaneza.mobile.data.timeline.TimelineViewModel
import de.quaneza.mobile.data.todos.ExpatAvailabilityUseCase
import de.quaneza.mobile.data.todos.GetToDoByIdUseCase
import de.quaneza.mobile.data.todos.GetUploadDocumentToDosUseCase
import de.quaneza.mobile.data.todos.GetToDosUseCase
import de.quaneza.mobile.data.todos.ToDoDetailViewModel
import de.quaneza.mobile.data.todos.VisaFeedbackUseCase
import de.quaneza.mobile.data.todos.ToDoRepository
import de.quaneza.mobile.data.todos.ToDosViewModel.ToDosViewModelFactory
import de.quaneza.mobile.data.util.testing.OpenForTesting
import de.quaneza.mobile.deeplinks.util.ExtrasViewModelFactory
import de.quaneza.mobile.healthcheckups.GeneralInfoSource
import de.quaneza.mobile.main.NavigationProvider as BottomNavigationItems
import de.quaneza.mobile.main.LetItSnowUseCase
import de.quaneza.mobile.main.documents.payment.BankVerifier
import de.quaneza.mobile.main.documents.payment.ConsentTrackerAdapter
import de.quaneza.mobile.main.documents.upload.ScanOnboardingSource
import de.quaneza.mobile.main.profile.ProfileActionHandler
import de.quaneza.mobile.main.profile.addchild.ScannedPagesRepository
import de.quaneza.mobile.main.timeline.TimelineEventMapper
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.freemium.FreemiumBannerViewModel
import de.quaneza.mobile.interactions.InteractionThrottle
import de.quaneza.mobile.language.ChangeLanguageUseCase
import de.quaneza.mobile.language.SupportedLanguagesUseCase
import de.quaneza.mobile.main2.BottomItemsUseCase
import de.quaneza.mobile.main2.BottomItemsViewModel
import de.quaneza.mobile.main2.DateRangeChecker
import de.quaneza.mobile.main2.MainViewModel
import de.quaneza.mobile.main2.UnreadBadgeTracker
import de.quaneza.mobile.presentation.premium.GetTariffPremiumUseCase
import de.quaneza.mobile.presentation.premium.PremiumViewModel
import de.quaneza.mobile.search.SearchViewModel
import de.quaneza.mobile.search.SynonymExpander
import de.quaneza.mobile.security.SecuritySettingsViewModel
import de.quaneza.mobile.rating.RatingViewModel
import de.quaneza.scanlib.ScanConfig
import java.util.Date

/**
 * Has no instance members. All wiring is reached through the companion, for example
 * ServiceLocator3.mainViewModel().
 */
class ServiceLocator3 {

    /**
     * Companion properties are initialized once, in declaration order, when the companion is first
     * touched. locator comes first, then the four lazy holders at the bottom. Those holders do not
     * build their factories until their value is first read.
     */
    @OpenForTesting
    companion object Factory {

        /**
         * The single ServiceLocator used by every method below. It is also handed to each lazily
         * built interactor factory, so all of them draw from this same locator object.
         */
        private val locator = ServiceLocator()

        /**
         * The banner's auth interactor comes from the lazily built AuthInteractorFactory via
         * createAuthInteractor. LogoutAction instead wraps locator().getAuthInteractor(), so the
         * two dependencies are obtained along different paths.
         */
        fun freemiumBannerViewModel(): FreemiumBannerViewModel {
            return FreemiumBannerViewModel(
                authInteractorFactory().createAuthInteractor(),
                LogoutAction(locator().getAuthInteractor())
            )
        }

        /**
         * Each createViewModel call fetches the profile interactor once and shares it between
         * PrimaryProfileSource and ConsentChangeUseCase. modelClass is not consulted, so this
         * factory must only be asked for AppointmentConsentViewModel; any other class fails at the
         * caller's use of the unchecked cast result.
         */
        fun appointmentViewModelFactory(): ViewModelProvider.Factory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                val profileInteractor = locator().getProfileInteractor()
                return AppointmentConsentViewModel(
                    PrimaryProfileSource(profileInteractor),
                    ConsentChangeUseCase(profileInteractor)
                ) as T
            }
        }

        /**
         * Returns a ready ViewModel rather than a factory, so the caller decides how it is scoped.
         * Every call builds a new use case and a new tracker.
         */
        fun bottomItemsViewModel(): BottomItemsViewModel {
            // BottomNavigationItems is the import alias of the main package's NavigationProvider.
            val bottomItemsUseCase = BottomItemsUseCase(BottomNavigationItems())
            // The badge tracker combines four loaders: timeline entries, the chat session, a
            // document counter built from three ServiceLocator2 providers, and the timeline
            // interactor. timelineInteractorFactory() is read twice here, but the lazy holder
            // returns the same factory instance both times.
            val unreadTracker = UnreadBadgeTracker(
                timelineFilterLoader = Factory.timelineInteractorFactory().createTimelineEntriesInteractor(),
                chatUnreadLoader = Factory.chatInteractorFactory().getOrCreateChatSessionInteractor(),
                documentCountsLoader = UnreadDocumentsCounter(
                    interactionCounts = ServiceLocator2.provideProfileInteractor(),
                    documentStats = ServiceLocator2.provideDocumentsInteractor(),
                    notifications = ServiceLocator2.getNotificationScheduler()
                ),
                timelineInteractor = Factory.timelineInteractorFactory().getOrCreateTimelineInteractor()
            )
            // Both constructor arguments were built just above for this call, so no state is
            // shared with other BottomItemsViewModel instances except through the interactors.
            return BottomItemsViewModel(bottomItemsUseCase, unreadTracker)
        }

        /**
         * The Boolean is forwarded unchanged as skipWhenUnchanged. The single profile interactor
         * fetched below feeds the profile source, the change use case and the bank-account delete
         * use case passed to it as updateIban.
         */
        fun changePersonalDataViewModel(fahrtkostenDentalEnabled: Boolean): ChangePersonalDataViewModel {
            val profileInteractor = locator().getProfileInteractor()
            return ChangePersonalDataViewModel(
                skipWhenUnchanged = fahrtkostenDentalEnabled,
                getProfileUseCase = InteractorProfileSource(profileInteractor),
                changePersonalDataUseCase = ChangePersonalDataUseCase(
                    profileInteractor = profileInteractor,
                    updateIban = BankAccountDeleteUseCase(profileInteractor)
                )
            )
        }

        /**
         * conversationId may be null and is passed to ChatViewModel as is. The null default-args
         * argument means the SavedStateHandle starts empty apart from state restored from the
         * owner's registry.
         */
        fun chatViewModelFactory(owner: SavedStateRegistryOwner, conversationId: String?): AbstractSavedStateViewModelFactory {
            // create runs when ViewModelProvider first needs a ChatViewModel for a key, not when
            // this factory is built. The chat interactors are therefore created at that moment,
            // and a retained ViewModel keeps the ones it was given.
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // Both interactors come from the same lazily created ChatInteractorFactory:
                    // one through createChatInteractor, one through createChatHistoryInteractor.
                    val factory = Factory.chatInteractorFactory()
                    val chatInteractor = factory.createChatInteractor()
                    val historyInteractor = factory.createChatHistoryInteractor()

                    @Suppress("UNCHECKED_CAST")
                    return ChatViewModel(conversationId, chatInteractor, historyInteractor, handle) as T
                }
            }
        }

        /**
         * The list use case always comes from createDocumentInteractor with archived fixed to
         * true. The separate chatInteractor argument is the locator's own chat interactor.
         */
        fun conversationListViewModel(): ConversationListViewModel {
            // Because archived is hard-coded, a caller cannot choose the other case without
            // changing this line.
            val chatInteractor = Factory.chatInteractorFactory().createDocumentInteractor(archived = true)
            return ConversationListViewModel(
                conversationListUseCase = chatInteractor,
                chatInteractor = locator().getChatInteractor()
            )
        }

        /**
         * Builds a ConnectionStateViewModel on the locator's chat interactor, whatever modelClass
         * is requested.
         */
        fun chatListViewModelFactory(): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return ConnectionStateViewModel(
                    chatInteractor = locator().getChatInteractor()
                ) as T
            }
        }

        /**
         * The status use case reads from the profile interactor only, so this ViewModel needs no
         * chat interactor.
         */
        fun videoConsultationViewModel(): VideoConsultationViewModel {
            return VideoConsultationViewModel(
                videoConsultationUseCase = VideoConsultationStatusUseCase(locator().getProfileInteractor())
            )
        }

        /**
         * Each created MessageActionsViewModel gets its own new ChatMessageActions and has no
         * locator dependency.
         */
        fun chatSessionViewModelFactory(): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return MessageActionsViewModel(ChatMessageActions()) as T
            }

        }

        /**
         * offerVideoConsultation is forwarded as the archived argument of
         * createPaymentDocumentInteractor; for example, true yields archived = true.
         * ChatStatusViewModel is the alias of the chat package's ConversationDetailViewModel,
         * which is a different class from the conversation package one used in
         * chatConversationViewModelFactory.
         */
        fun chatStatusViewModelFactory(owner: SavedStateRegistryOwner, offerVideoConsultation: Boolean): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    val factory = Factory.chatInteractorFactory()
                    // interactor is the locator's chat interactor, while getConversation comes
                    // from the lazily built chat factory.
                    return ChatStatusViewModel(
                        interactor = locator().getChatInteractor(),
                        getConversation = factory.createPaymentDocumentInteractor(archived = offerVideoConsultation),
                        savedStateHandle = handle
                    ) as T
                }
            }
        }

        /**
         * conversationId is captured by the factory and passed to every ViewModel it creates. The
         * locator is asked for the chat interactor twice, once for observing messages and once for
         * reopening the conversation.
         */
        fun chatConversationViewModelFactory(conversationId: String): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return ConversationDetailViewModel(
                    conversationId = conversationId,
                    getActiveProfileUseCase = InteractorProfileSource(locator().getProfileInteractor()),
                    messagesUseCase = ObserveMessagesUseCase(locator().getChatInteractor()),
                    chatReopenUseCase = ReopenConversationUseCase(locator().getChatInteractor())
                ) as T
            }
        }

        /**
         * Despite the factory's name, it creates a CheckupDetailViewModel backed by
         * CheckupsListUseCase. The availability check receives a new DefaultSchedulers on each
         * creation.
         */
        fun checkupListViewModelFactory(owner: SavedStateRegistryOwner): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // CheckupsListUseCase pairs the availability check, which reads the profile
                    // interactor, with the locator's health checkups interactor.
                    return CheckupDetailViewModel(
                        useCase = CheckupsListUseCase(
                            availabilityUseCase = CheckupAvailabilityUseCase(
                                profileInteractor = locator().getProfileInteractor(),
                                schedulersTransformer = DefaultSchedulers()
                            ),
                            interactor = locator().getHealthCheckupsInteractor()
                        ),
                        savedStateHandle = handle
                    ) as T
                }
            }
        }

        /**
         * checkupId is used twice: it is handed to the ViewModel, and it is bound into the
         * interactor returned by createCheckupDetailInteractor, which serves as
         * addPerformedCheckup. Deleting uses createCheckupListInteractor, which takes no id.
         */
        fun checkupDetailViewModelFactory(owner: SavedStateRegistryOwner, checkupId: String): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // Reads the private lazily built CheckupInteractorFactory. All three checkup
                    // interactors below come from this one factory instance.
                    val factory = Factory.checkupInteractorFactory()
                    return HealthCheckupViewModel(
                        checkupId = checkupId,
                        getCheckupUseCase = factory.createCheckupSummaryInteractor(),
                        profileUseCase = InteractorProfileSource(locator().getProfileInteractor()),
                        availabilityUseCase = AppointmentAvailabilityChecker(
                                locator(),
                                locator().getAppointmentInteractor().cityZipInteractor
                            ),
                        addPerformedCheckup = factory.createCheckupDetailInteractor(checkupId),
                        deletePerformedCheckup = factory.createCheckupListInteractor(),
                        savedStateHandle = handle
                    ) as T
                }
            }
        }

        /**
         * Creates HealthCheckupFeesViewModel from the captured checkupId, the locator's health
         * checkups interactor and the SavedStateHandle.
         */
        fun checkupViewModelFactory(owner: SavedStateRegistryOwner, checkupId: String): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    return HealthCheckupFeesViewModel(checkupId, locator().getHealthCheckupsInteractor(), handle) as T
                }

            }
        }

        /**
         * The Context passed in is captured by the returned factory and given to GeneralInfoSource
         * on every creation.
         */
        fun healthCheckupFactory(context: Context): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return ProfileCheckupsViewModel(GeneralInfoSource(context)) as T
            }
        }

        /**
         * The same profile interactor serves both as the ViewModel's interactor and as the backing
         * store of ProfileActionHandler.
         */
        fun healthXViewModel(): HealthXViewModel {
            val profileActionRepo = locator().getProfileInteractor()
            return HealthXViewModel(
                interactor = profileActionRepo,
                useCase = HealthXScreenResolver(),
                changeActiveProfileUseCase = ProfileActionHandler(profileActionRepo),
            )
        }

        /**
         * Despite its name, this factory creates LanguageSelectionViewModel. Both language use
         * cases share one settings object.
         */
        fun secureViewModelFactory(owner: SavedStateRegistryOwner): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // The non-null assertion throws NullPointerException if ServiceLocator2 has no
                    // language settings when create runs. Language settings must therefore be set
                    // up before this screen's ViewModel is requested.
                    val languageSettings = ServiceLocator2.getLanguageSettings()!!
                    return LanguageSelectionViewModel(
                        savedStateHandle = handle,
                        supportedLanguagesUseCase = SupportedLanguagesUseCase(languageSettings),
                        changeLanguageUseCase = ChangeLanguageUseCase(languageSettings)
                    ) as T
                }
            }
        }

        /**
         * Expression-bodied builder. Each call yields a new MainViewModel with a new
         * ProfileActionHandler over the locator's profile interactor.
         */
        fun mainViewModel() = MainViewModel(
            profileActionHandler = ProfileActionHandler(locator().getProfileInteractor())
        )

        /**
         * One notifications interactor is read per creation and shared by the getter and setter
         * use cases.
         */
        fun notificationsViewModelFactory(): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                val repository = locator().getNotificationsInteractor()
                return NotificationSettingsViewModel(
                    GetNotificationStateUseCase(repository),
                    SetNotificationEnabledUseCase(repository)
                ) as T
            }

        }

        /**
         * tariffId is captured and passed to each PremiumViewModel. The premium lookup goes
         * through the locator's tariff premium repository.
         */
        fun tariffDetailViewModelFactory(tariffId: String): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return PremiumViewModel(
                    tariffId = tariffId,
                    profileSource = InteractorProfileSource(locator().getProfileInteractor()),
                    getTariffPremium = GetTariffPremiumUseCase(locator().getTariffPremiumRepository())
                ) as T
            }
        }

        /**
         * Creates ReferralViewModel. The FeatureFlags object is passed as propertyRegistry next to
         * the locator's referral interactor.
         */
        fun profileViewModelFactory(): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {

            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return ReferralViewModel(
                    PrimaryProfileSource(locator().getProfileInteractor()),
                    propertyRegistry = FeatureFlags,
                    referralInteractor = locator().getReferralInteractor()
                ) as T
            }
        }

        /**
         * run only scopes the local profileActionRepo. The same interactor goes to the ViewModel
         * and to ProfileActionHandler, as in healthXViewModel.
         */
        fun profileSelectionViewModel(): ProfileSelectionViewModel= run {
            val profileActionRepo = locator().getProfileInteractor()
            ProfileSelectionViewModel(
                profileInteractor = profileActionRepo,
                changeActiveProfileUseCase = ProfileActionHandler(profileActionRepo),
            )
        }

        /**
         * Both SecuritySettingsViewModel arguments come from ServiceLocator2 and are read on each
         * creation.
         */
        fun secureSettingsViewModelFactory(): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return SecuritySettingsViewModel(ServiceLocator2.getSdkConfig(), ServiceLocator2.getAppStarter())as T
            }
        }

        /**
         * Despite its name, this factory creates BenefitsViewModel. Benefits are fetched through
         * the locator's tariff repository and combined with the profile source.
         */
        fun profileSettingsViewModelFactory(owner: SavedStateRegistryOwner): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    return BenefitsViewModel(
                        savedStateHandle = handle,
                        getBenefitsWithTariffUseCase = BenefitsWithTariffUseCase(
                            getProfileUseCase = InteractorProfileSource(locator().getProfileInteractor()),
                            getBenefitsUseCase = BenefitsFetcher(locator().getTariffRepository())
                        )
                    ) as T
                }
            }
        }

        /**
         * Chooses the implementation by flag. When freeScanEnabled is true, profileId is ignored
         * and DocumentScanViewModel is built. Otherwise DocumentScanFlowPresenter is built; for
         * example, scanViewModel(null, false) gets an InteractorProfileSource.
         */
        fun scanViewModel(profileId: String?, freeScanEnabled: Boolean): ScanViewModel {
            return if (freeScanEnabled) {
                createScanViewModel()
            } else {
                createScanFlowViewModel(profileId)
            }

        }

        /**
         * Builds the upload-oriented scan ViewModel. PaymentAvailabilityUseCase asserts language
         * settings are non-null and so throws if ServiceLocator2 returns none. The bank verifier
         * is built from the app context and ServiceLocator2.provideGiniHealth().
         */
        private fun createScanViewModel(): ScanViewModel =  DocumentScanViewModel(
                    ProfileListLoader(locator()),
                    GetUploadDocumentToDosUseCase(locator().getTodoInteractor()),
                    UploadEligibility(locator().getProfileInteractor(), locator().getAuthInteractor()),
                    ScanOnboardingSource(locator().getInteractionsRecorder()),
                    PaymentAvailabilityUseCase(
                        ServiceLocator2.getLanguageSettings()!!,
                        locator().getProfileInteractor(),
                        PaymentVerifierUseCase(BankVerifier(locator().getAppContext(), ServiceLocator2.provideGiniHealth())),
                        FeatureFlags,
                        DefaultSchedulers()
                    )
                )

        /**
         * The profile source depends on profileId. null yields InteractorProfileSource; a value
         * yields ProfileIdSource bound to that id. Both are backed by the same profile interactor.
         */
        private fun createScanFlowViewModel(profileId: String?): ScanViewModel {
            val profileInteractor = locator().getProfileInteractor()
            // Only two dependencies are needed here, unlike createScanViewModel, so no payment or
            // upload checks run on this path.
            return DocumentScanFlowPresenter(
                    if (profileId == null) {
                        InteractorProfileSource(profileInteractor)
                    } else {
                        ProfileIdSource(profileId, profileInteractor)
                    },
                    ScanOnboardingSource(locator().getInteractionsRecorder())
                )
        }

        /**
         * Builds a SearchViewModel over benefits. Synonym expansion is applied to search terms
         * before BenefitSearch queries BenefitsFetcher.
         */
        fun searchViewModelFactory(owner: SavedStateRegistryOwner): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // The tariff source here is ServiceLocator2.provideTariffInteractor, not
                    // locator().getTariffRepository as in profileSettingsViewModelFactory.
                    val tariffRepository = ServiceLocator2.provideTariffInteractor()
                    val benefits = BenefitsFetcher(tariffRepository)
                    return SearchViewModel(handle, BenefitSearch(benefits, SynonymExpander())) as T
                }
            }
        }

        /**
         * timelineId is passed as eventId. One timeline interactor backs both the event loader and
         * the mark-as-read use case.
         */
        fun timelineDetailViewModelFactory(timelineId: String): ExtrasViewModelFactory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                val timelineRepository = locator().getTimelineInteractor()
                return EventViewModel(
                    eventId = timelineId,
                    timelineEventUseCase = TimelineEventUseCase(timelineRepository),
                    markAsReadTimelineEventUseCase = MarkEventReadUseCase(timelineRepository),
                    schedulersTransformer = DefaultSchedulers()
                ) as T
            }
        }

        /**
         * Assembles the timeline screen from many use cases and returns it directly. context is
         * used for event mapping and language settings.
         */
        fun timelineViewModel(context: Context): TimelineViewModel {
            // This one DefaultSchedulers instance is shared by both CheckupAvailabilityUseCase
            // objects below.
            val schedulers = DefaultSchedulers()
            // Read once so that updateFilters and timelineInteractor come from the same factory
            // instance.
            val timelineInteractorFactory = Factory.timelineInteractorFactory()

            // Two separate CheckupAvailabilityUseCase instances are built, one for the item list
            // and one for availability, over the same profile interactor. DateRangeChecker
            // receives Date() taken at the moment of this call.
            return TimelineViewModel(
                timelineItems = TimelineItemsUseCase(
                    healthPromptsUseCase = VisibleHealthPrompts(ServiceLocator2.provideHealthPromptInteractor()),
                    eventsUseCase = TimelineLoader(
                        transformer = TimelineEventMapper(
                            context = context,
                            localProvider = ServiceLocator2.provideLanguageSettings(
                                context
                            )
                        ),
                        timelineInteractor = locator().getTimelineInteractor()
                    ),
                    checkupAvailabilityAndCountUseCase = AvailabilityWithCountUseCase(
                        availabilityUseCase = CheckupAvailabilityUseCase(
                            profileInteractor = locator().getProfileInteractor(),
                            schedulersTransformer = schedulers,
                        ),
                        interactor = locator().getHealthCheckupsInteractor()
                    ),
                ),
                updateFilters = timelineInteractorFactory.createTimelineFilterInteractor(),
                availability =  TimelineAvailabilityUseCase(
                    checkupAvailabilityUseCase = CheckupAvailabilityUseCase(
                        profileInteractor = locator().getProfileInteractor(),
                        schedulersTransformer = schedulers,
                    ),
                    toDosAvailableUseCase = ExpatAvailabilityUseCase(
                        InteractorProfileSource(locator().getProfileInteractor())
                    ),
                ),
                dismissPrompts = HealthPromptDismisser(locator().getHealthPromptInteractor()),
                letItSnow = LetItSnowUseCase(
                    isWinterTimeUseCase = DateRangeChecker(Date()),
                    store = PreferenceStores.getSharedPreferences()
                ),
                timelineInteractor = timelineInteractorFactory.getOrCreateTimelineInteractor(),
            )
        }

        /**
         * activity may be null. PaymentProvidersUseCase and the list loader combine payment
         * support with the payment repository built from it.
         */
        fun documentsMasterViewModel(activity: Activity?): DocumentsMasterViewModel {
            // This verifier is shared by SupportsPaymentUseCase and PaymentPromptUseCase, so both
            // consult the same object.
            val paymentVerifier = PaymentVerifierUseCase(
                BankVerifier(locator().getAppContext(), ServiceLocator2.provideGiniHealth()))
            // Shared by the support check, the payment prompt and the ViewModel itself.
            val schedulers = DefaultSchedulers()
            val supportsPayment = SupportsPaymentUseCase(
                InteractorProfileSource(locator().getProfileInteractor()),
                paymentVerifier,
                FeatureFlags,
                schedulers
            )
            // Built from the locator's profile and auth interactors, the same combination used in
            // createScanViewModel.
            val uploadEligibility = UploadEligibility(locator().getProfileInteractor(), locator().getAuthInteractor())
            // The safe-call-style cast passes null through as null. A non-null Activity that is
            // not an AppCompatActivity throws ClassCastException here.
            val payment = ServiceLocator2.providePaymentRepository(activity as AppCompatActivity?)

            // DocumentListLoader receives null as its first argument and the whole locator as its
            // second. The documents interactor is read separately for the paid-change observer and
            // for the change notifier.
            return DocumentsMasterViewModel(
                uploadEligibility,
                DocumentListLoader(
                    null,
                    locator(),
                    PaymentProvidersUseCase(supportsPayment, payment),
                    DocumentItemsFactory(),
                    PayableDocumentMapper()
                ),
                PaidChangeObserver(locator().getDocumentsInteractor()),
                DocumentChangeNotifier(locator().getDocumentsInteractor(), locator().getNotificationsRepository()),
                PaymentPromptUseCase(
                    ConsentTrackerAdapter(locator().getInteractionsRecorder()),
                    ServiceLocator2.getLanguageSettings()!!,
                    InteractorProfileSource(locator().getProfileInteractor()),
                    paymentVerifier,
                    FeatureFlags,
                    schedulers
                ),
                supportsPayment,
                ScanAlertSource(FeatureFlags),
                InteractionThrottle(locator().getInteractionsInteractor()),
                schedulers
            )
        }

        /**
         * Each creation wraps the locator's document upload manager in a new
         * DocumentUploadViewModel.
         */
        fun documentsViewModelFactory(): ViewModelProvider.Factory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return DocumentUploadViewModel(locator().getDocumentUploadManager()) as T
            }
        }

        /**
         * Despite its name, this factory produces a SearchViewModel over timeline events, not a
         * TimelineViewModel. Language settings come from provideLanguageSettings(context) without
         * a non-null assertion.
         */
        fun timelineViewModelFactory(owner: SavedStateRegistryOwner, context: Context): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // Fetched per creation and used only by TimelineEventMapper to format loaded
                    // events.
                    val languageSettings = ServiceLocator2.provideLanguageSettings(context)
                    val timelineLoader = TimelineLoader(
                        transformer = TimelineEventMapper(
                            context = context,
                            localProvider = languageSettings
                        ),
                        timelineInteractor = locator().getTimelineInteractor()
                    )
                    return SearchViewModel(
                        handle,
                        TimelineSearch(
                            getItemsUseCase = timelineLoader,
                            termsMapper = SynonymExpander(),
                            addressFormatter = AddressFormatter()
                        )
                    ) as T
                }
            }
        }

        /**
         * Creates a SearchViewModel whose items are FAQ entries selected with the profile source
         * and matched after synonym expansion.
         */
        fun faqViewModelFactory(owner: SavedStateRegistryOwner): AbstractSavedStateViewModelFactory {
            return object : AbstractSavedStateViewModelFactory(owner, null) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    return SearchViewModel(
                        handle,
                        FaqSearchUseCase(
                            getItemsUseCase = GetFaqItemsUseCase(
                                repository = locator().getFaqInteractor(),
                                profileUseCase = InteractorProfileSource(locator().getProfileInteractor())
                            ),
                            termsMapper = SynonymExpander()
                        )
                    ) as T
                }
            }
        }

        /**
         * The first call builds ChatInteractorFactory from the locator. Later calls return that
         * same instance until the process ends, because only clearCaches touches its state.
         */
        fun chatInteractorFactory(): ChatInteractorFactory {
            return chatFactory.value
        }

        /**
         * Private accessor for the lazily built checkup factory, used only by
         * checkupDetailViewModelFactory.
         */
        private fun checkupInteractorFactory(): CheckupInteractorFactory {
            return checkupFactory.value
        }

        /**
         * Private accessor for the lazily built auth factory, used only by
         * freemiumBannerViewModel.
         */
        private fun authInteractorFactory(): AuthInteractorFactory {
            return authFactory.value
        }

        /**
         * Exposes the single shared ServiceLocator, so other code uses the same object as these
         * builders.
         */
        fun locator(): ServiceLocator = locator
        /**
         * The return type is inferred as TimelineInteractorFactory from the lazy holder.
         */
        fun timelineInteractorFactory() = timelineFactory.value
        /**
         * Reading the factories to clear them also creates them if they were never used. Only the
         * chat and timeline factories are cleared; the checkup and auth factories keep whatever
         * they hold.
         */
        fun clearCaches() {
            // Clearing happens in place on the shared factory, so every later builder call sees
            // the cleared state.
            chatInteractorFactory().clearCache()
            timelineInteractorFactory().clearCache()
        }

        /**
         * ScanConfig.createScanner(context) runs on every call, so each AddChildViewModel gets its
         * own scanner for ScannedPagesRepository.
         */
        fun addChildViewModel(context: Context): AddChildViewModel {
            // This one instance is handed both to NewbornDateValidator and to AddChildUseCase.
            val newbornDate = NewbornTimeUseCase()
            return AddChildViewModel(
                NameValidator(),
                NewbornDateValidator(
                    newbornTimeUseCase = newbornDate,
                ),
                AddChildUseCase(locator().getProfileInteractor(), newbornDate),
                ScannedPagesRepository(ScanConfig.createScanner(context)),
                NonDentalProfileUseCase(PrimaryProfileSource(locator().getProfileInteractor()))
            )
        }

        /**
         * Uses the same activity cast rule as documentsMasterViewModel. It builds its own verifier
         * and schedulers, so nothing is shared with a DocumentsMasterViewModel built separately.
         */
        fun payableDocumentsTracker(activity: Activity?): PayableDocumentsTracker {
            // A null activity stays null; any non-AppCompatActivity throws ClassCastException.
            val payment = ServiceLocator2.providePaymentRepository(activity as AppCompatActivity?)
            val supportsPayment = SupportsPaymentUseCase(
                InteractorProfileSource(locator().getProfileInteractor()),
                PaymentVerifierUseCase(
                    BankVerifier(locator().getAppContext(),ServiceLocator2.provideGiniHealth())),
                    FeatureFlags,
                    DefaultSchedulers()
            )

            return PayableDocumentsTracker(
                payment,
                supportsPayment
            )
        }

        /**
         * rating is forwarded unchanged to RatingViewModel.
         */
        fun ratingViewModel(rating: Int): RatingViewModel {
            // The string literal is fixed in code, so a different value sent with feedback
            // requires editing this line.
            return RatingViewModel(rating, FeedbackSubmitter(locator().getFeedbackInteractor(), "1.44.4"))
        }

        fun toDoDetailViewModelFactory(profileId: String, todoId: String): ViewModelProvider.Factory = object : ExtrasViewModelFactory() {
            override fun <T : ViewModel?> createViewModel(modelClass: Class<T>): T {
                return ToDoDetailViewModel(
                    profileId,
                    todoId,
                    GetToDoByIdUseCase(GetToDosUseCase(locator().getTodoInteractor()))
                ) as T
            }
        }

        /**
         * Unlike the Extras factories, the dependencies here are built eagerly when this method
         * runs, not when the ViewModel is created.
         */
        fun toDosViewModelFactory(profileId: String?): ViewModelProvider.Factory {
            // The same GetToDosUseCase is passed directly and also wrapped by GetToDoByIdUseCase,
            // so list and single lookups share it.
            val toDoRepository = GetToDosUseCase(locator().getTodoInteractor())
            // The profile source follows the same rule as createScanFlowViewModel: null profileId
            // gives InteractorProfileSource, otherwise ProfileIdSource for that id.
            return ToDosViewModelFactory(
                if (profileId == null) {
                    InteractorProfileSource(locator().getProfileInteractor())
                } else {
                    ProfileIdSource(profileId, locator().getProfileInteractor())
                },
                toDoRepository,
                GetToDoByIdUseCase(toDoRepository),
                VisaFeedbackUseCase(locator().getInteractionsRecorder())
            )
        }

        /**
         * Kotlin's lazy uses synchronized mode by default. Each factory is therefore built at most
         * once, even if several threads read it first at the same time.
         */
        private val checkupFactory = lazy { CheckupInteractorFactory(locator()) }
        /**
         * Backs chatInteractorFactory(), which reads it from several builders and from
         * clearCaches.
         */
        private val chatFactory = lazy { ChatInteractorFactory(locator()) }
        private val timelineFactory = lazy { TimelineInteractorFactory(locator()) }
        private val authFactory = lazy { AuthInteractorFactory(locator()) }
    }
}
