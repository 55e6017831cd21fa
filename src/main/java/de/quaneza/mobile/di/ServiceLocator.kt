/*
 * Adapts the registry in ServiceLocator2 to the interface that the factories in this package take,
 * so a factory sees only the InteractorLocator methods. Each getter keeps no state and returns
 * whatever the registry returns. Any caching or per-call creation is therefore decided in the
 * registry, not here. The shown factories call these getters each time they build an interactor,
 * rather than holding the results.
 */
package de.quaneza.mobile.di

import android.content.Context
import de.quaneza.mobile.data.appointment.AppointmentInteractor
import de.quaneza.mobile.data.appointment.IDoctorRepository
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.chat.ChatInteractor
import de.quaneza.mobile.data.documents.DocumentUploadManager
import de.quaneza.mobile.data.documents.DocumentsInteractor
import de.quaneza.mobile.data.documents.payment.GiniTokenInteractor
import de.quaneza.mobile.data.feedback.FeedbackInteractor
import de.quaneza.mobile.data.healthcheckups.CheckupRepository
import de.quaneza.mobile.data.healthprompt.HealthPromptInteractor
import de.quaneza.mobile.data.notifications.NotificationStateStore
import de.quaneza.mobile.data.notifications.PushDataSource
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.profile.faq.FaqRepository
import de.quaneza.mobile.data.referral.ReferralRepository
import de.quaneza.mobile.data.tariff.TariffPremiumRepository
import de.quaneza.mobile.data.tariff.TariffRepository
import de.quaneza.mobile.data.timeline.TimelineInteractor
import de.quaneza.mobile.data.todos.ToDoRepository
import de.quaneza.mobile.interactions.InteractionsInteractor
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.pin2.ServiceLocator as InteractorLocator
import de.quaneza.mobile.notifications.NotificationSubscriptions

/**
 * Implements InteractorLocator by forwarding each getter to ServiceLocator2. The locator's method
 * names do not match the registry's, so this class holds the mapping. For example,
 * getAuthInteractor maps to getAuthManager.
 */
class ServiceLocator : InteractorLocator {
  override fun getAppContext(): Context = ServiceLocator2.getAppContext()

  override fun getNotificationsInteractor(): NotificationStateStore {
    // This is the only getter here that does not go through ServiceLocator2. It builds a new
    // settings object on every call.
    return NotificationSubscriptions.NotificationSettingsImpl()
  }

  /**
   * The notifications repository is the registry's notification scheduler. ChatInteractorFactory
   * reads the same scheduler directly for the push source of UnreadCountWatcher.
   */
  override fun getNotificationsRepository(): PushDataSource {
    return ServiceLocator2.getNotificationScheduler()
  }

  override fun getInteractionsRecorder(): InteractionsRecorder {
    return ServiceLocator2.provideInteractionsRecorder()
  }

  override fun getAuthInteractor(): AuthInteractor {
    return ServiceLocator2.getAuthManager()
  }

  override fun getFaqInteractor(): FaqRepository {
    return ServiceLocator2.provideFaqRepository()
  }

  override fun getReferralInteractor(): ReferralRepository {
    return ServiceLocator2.provideReferralInteractor()
  }

  override fun getHealthPromptInteractor(): HealthPromptInteractor {
    return ServiceLocator2.provideHealthPromptInteractor()
  }

  override fun getProfileInteractor(): ProfileRepository {
    return ServiceLocator2.provideProfileInteractor()
  }

  override fun getInteractionsInteractor(): InteractionsInteractor {
    return ServiceLocator2.provideInteractionsInteractor()
  }

  override fun getPaymentInteractor(): GiniTokenInteractor {
    return ServiceLocator2.providePaymentInteractor()
  }

  override fun getChatInteractor(): ChatInteractor {
    return ServiceLocator2.provideChatInteractor()
  }

  override fun getFeedbackInteractor(): FeedbackInteractor {
    return ServiceLocator2.provideFeedbackInteractor()
  }

  override fun getTodoInteractor(): ToDoRepository {
    return ServiceLocator2.provideTodoRepository()
  }

  /**
   * TimelineInteractorFactory builds its entry-count and refresh use cases on this interactor.
   */
  override fun getTimelineInteractor(): TimelineInteractor {
    return ServiceLocator2.provideTimelineInteractor()
  }

  override fun getDocumentsInteractor(): DocumentsInteractor {
    return ServiceLocator2.provideDocumentsInteractor()
  }

  /**
   * Maps to providePaymentsInteractor, not to the providePaymentInteractor used by
   * getPaymentInteractor. The two registry names differ by one letter.
   */
  override fun getDocumentUploadManager(): DocumentUploadManager {
    return ServiceLocator2.providePaymentsInteractor()
  }

  /**
   * Both tariff getters map to registry methods with different names: the repository comes from
   * provideTariffInteractor and the premium repository from provideTariffSettingsInteractor.
   */
  override fun getTariffRepository(): TariffRepository {
    return ServiceLocator2.provideTariffInteractor()
  }

  override fun getTariffPremiumRepository(): TariffPremiumRepository {
    return ServiceLocator2.provideTariffSettingsInteractor()
  }

  /**
   * Every CheckupInteractorFactory method that needs a repository goes through this getter.
   */
  override fun getHealthCheckupsInteractor(): CheckupRepository {
    return ServiceLocator2.provideHealthCheckupsInteractor()
  }

  override fun getAppointmentInteractor(): AppointmentInteractor {
    return ServiceLocator2.provideAppointmentInteractor()
  }

  /**
   * The only getter with a parameter. The profileId is passed through unchanged, and any reuse of
   * a repository per id is left to the registry.
   */
  override fun getDoctorRepository(profileId: String): IDoctorRepository {
    return ServiceLocator2.provideDoctorRepository(profileId)
  }
}
