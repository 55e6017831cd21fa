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
 * getChatInteractor3 maps to provideChatInteractor.
 */
class ServiceLocator : InteractorLocator {
  /**
   * Returns the application context, not an activity context.
   */
  override fun getAppContext(): Context = ServiceLocator2.getAppContext()

  override fun getNotificationsInteractor(): NotificationStateStore {
    // This is the only getter here that does not go through ServiceLocator2. It builds a new
    // settings object on every call.
    return NotificationSubscriptions.NotificationSettingsImpl()
  }

  override fun getNotificationsRepository(): PushDataSource {
    return ServiceLocator2.getNotificationScheduler()
  }

  /**
   * Despite its name, this returns the registry's interactions tracker.
   */
  override fun getSubscriptionGateway(): InteractionsRecorder {
    return ServiceLocator2.providePaymentApi()
  }

  override fun getAuthInteractor2(): AuthInteractor {
    return ServiceLocator2.getAuthManager()
  }

  override fun getFaqInteractor(): FaqRepository {
    return ServiceLocator2.provideFaqRepository()
  }

  override fun getReferralInteractor2(): ReferralRepository {
    return ServiceLocator2.provideReferralInteractor()
  }

  override fun getHealthPromptInteractor2(): HealthPromptInteractor {
    return ServiceLocator2.provideHealthPromptInteractor()
  }

  override fun getProfileInteractor2(): ProfileRepository {
    return ServiceLocator2.provideProfileInteractor()
  }

  /**
   * Despite its name, this returns the registry's positive interaction interactor.
   */
  override fun getPaymentGateway(): InteractionsInteractor {
    return ServiceLocator2.provideMediaInteractor()
  }

  /**
   * This maps to the registry's payment interactor, not to getPaymentGateway above.
   */
  override fun getPaymentInteractor2(): GiniTokenInteractor {
    return ServiceLocator2.providePaymentInteractor()
  }

  override fun getChatInteractor3(): ChatInteractor {
    return ServiceLocator2.provideChatInteractor()
  }

  override fun getFeedbackInteractor2(): FeedbackInteractor {
    return ServiceLocator2.provideFeedbackInteractor()
  }

  override fun getTodoInteractor(): ToDoRepository {
    return ServiceLocator2.provideTodoRepository()
  }

  override fun getTimelineInteractor2(): TimelineInteractor {
    return ServiceLocator2.provideTimelineInteractor()
  }

  override fun getDocumentsInteractor2(): DocumentsInteractor {
    return ServiceLocator2.provideDocumentsInteractor()
  }

  override fun getDocumentsStore(): DocumentUploadManager {
    return ServiceLocator2.providePaymentsInteractor()
  }

  override fun getTariffInteractor2(): TariffRepository {
    return ServiceLocator2.provideTariffInteractor()
  }

  override fun getTariffRepository(): TariffPremiumRepository {
    return ServiceLocator2.provideTariffSettingsInteractor()
  }

  override fun getHealthCheckupsInteractor2(): CheckupRepository {
    return ServiceLocator2.provideHealthCheckupsInteractor()
  }

  override fun getAppointmentInteractor2(): AppointmentInteractor {
    return ServiceLocator2.provideAppointmentInteractor()
  }

  /**
   * The profile id is passed through unchanged to the registry.
   */
  override fun getDoctorRepository2(profileId: String): IDoctorRepository {
    return ServiceLocator2.provideDoctorRepository(profileId)
  }
}
