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
import de.quaneza.mobile.domain.locator.InteractorLocator
import de.quaneza.mobile.notifications.NotificationSubscriptions

/**
 * Implements InteractorLocator by forwarding each getter to ServiceRegistry. The locator's method
 * names do not match the registry's, so this class holds the mapping. For example,
 * getChatInteractor3 maps to getChatInteractor.
 */
class ServiceLocator : InteractorLocator {
  /**
   * Returns the application context, not an activity context.
   */
  override fun getAppContext(): Context = ServiceRegistry.getApplicationContext()

  override fun getNotificationsInteractor(): NotificationStateStore {
    // This is the only getter here that does not go through ServiceRegistry. It builds a new
    // settings object on every call.
    return NotificationSubscriptions.NotificationSettingsImpl()
  }

  override fun getNotificationsRepository(): PushDataSource {
    return ServiceRegistry.getNotificationInformer()
  }

  /**
   * Despite its name, this returns the registry's interactions tracker.
   */
  override fun getSubscriptionGateway(): InteractionsRecorder {
    return ServiceRegistry.getInteractionsTracker()
  }

  override fun getAuthInteractor(): AuthInteractor {
    return ServiceRegistry.getAuthInteractor()
  }

  override fun getFaqInteractor(): FaqRepository {
    return ServiceRegistry.getFaqRepository()
  }

  override fun getReferralInteractor2(): ReferralRepository {
    return ServiceRegistry.getReferralInteractor()
  }

  override fun getHealthPromptInteractor2(): HealthPromptInteractor {
    return ServiceRegistry.getHealthPromptInteractor()
  }

  override fun getProfileInteractor2(): ProfileRepository {
    return ServiceRegistry.getProfileInteractor()
  }

  /**
   * Despite its name, this returns the registry's positive interaction interactor.
   */
  override fun getPaymentGateway(): InteractionsInteractor {
    return ServiceRegistry.getPositiveInteractionInteractor()
  }

  /**
   * This maps to the registry's payment interactor, not to getPaymentGateway above.
   */
  override fun getPaymentInteractor2(): GiniTokenInteractor {
    return ServiceRegistry.getPaymentInteractor()
  }

  override fun getChatInteractor3(): ChatInteractor {
    return ServiceRegistry.getChatInteractor()
  }

  override fun getFeedbackInteractor2(): FeedbackInteractor {
    return ServiceRegistry.getFeedbackInteractor()
  }

  override fun getTodoInteractor(): ToDoRepository {
    return ServiceRegistry.getToDosRepository()
  }

  override fun getTimelineInteractor2(): TimelineInteractor {
    return ServiceRegistry.getTimelineInteractor()
  }

  override fun getDocumentsInteractor2(): DocumentsInteractor {
    return ServiceRegistry.getDocumentsInteractor()
  }

  override fun getDocumentsStore(): DocumentUploadManager {
    return ServiceRegistry.getDocumentUploadInteractor()
  }

  override fun getTariffInteractor2(): TariffRepository {
    return ServiceRegistry.getTariffInteractor()
  }

  override fun getTariffRepository(): TariffPremiumRepository {
    return ServiceRegistry.getTariffPremiumInteractor()
  }

  override fun getHealthCheckupsInteractor2(): CheckupRepository {
    return ServiceRegistry.getHealthCheckupsInteractor()
  }

  override fun getAppointmentInteractor2(): AppointmentInteractor {
    return ServiceRegistry.getAppointmentInteractor()
  }

  /**
   * The profile id is passed through unchanged to the registry.
   */
  override fun getDoctorRepository2(profileId: String): IDoctorRepository {
    return ServiceRegistry.getDoctorRepository(profileId)
  }
}
