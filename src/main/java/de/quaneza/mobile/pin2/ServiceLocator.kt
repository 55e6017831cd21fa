/*
 * Central lookup for the app's data-layer objects. Callers ask it for interactors, repositories,
 * upload and interaction tooling, and an Android Context instead of building them. Every getter
 * returns a non-null type, so an implementation must supply each dependency or throw. Whether
 * calls return shared or new instances is up to the implementation, and no lifecycle or call order
 * is imposed here.
 */
package de.quaneza.mobile.pin2

import android.content.Context
import de.quaneza.mobile.interactions.InteractionsInteractor
import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.feedback.FeedbackInteractor
import de.quaneza.mobile.data.healthcheckups.CheckupRepository
import de.quaneza.mobile.data.healthprompt.HealthPromptInteractor
import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.profile.faq.FaqRepository
import de.quaneza.mobile.data.referral.ReferralRepository
import de.quaneza.mobile.data.tariff.TariffPremiumRepository
import de.quaneza.mobile.data.timeline.TimelineInteractor
import de.quaneza.mobile.data.todos.ToDoRepository

interface ServiceLocator {
    fun getAuthInteractor(): AuthInteractor

    /**
     * The only getter with a parameter; the returned repository may depend on the given hash.
     */
    fun getDoctorRepository(hash: String): de.quaneza.mobile.data.appointment.IDoctorRepository

    fun getNotificationsInteractor(): de.quaneza.mobile.data.notifications.NotificationStateStore

    fun getPaymentInteractor(): de.quaneza.mobile.data.documents.payment.GiniTokenInteractor

    fun getProfileInteractor(): ProfileRepository

    fun getFaqInteractor(): FaqRepository

    fun getReferralInteractor(): ReferralRepository

    fun getInteractionsInteractor(): InteractionsInteractor

    fun getFeedbackInteractor(): FeedbackInteractor

    fun getTodoInteractor(): ToDoRepository

    fun getTimelineInteractor(): TimelineInteractor

    fun getHealthCheckupsInteractor(): CheckupRepository

    fun getTariffPremiumRepository(): TariffPremiumRepository

    fun getHealthPromptInteractor(): HealthPromptInteractor

    /**
     * Several return types are written with full package names rather than imports; they resolve
     * the same way.
     */
    fun getDocumentsInteractor(): de.quaneza.mobile.data.documents.DocumentsInteractor

    fun getDocumentUploadManager(): de.quaneza.mobile.data.documents.DocumentUploadManager

    fun getAppointmentInteractor(): de.quaneza.mobile.data.appointment.AppointmentInteractor

    fun getChatInteractor(): de.quaneza.mobile.data.chat.ChatInteractor

    fun getNotificationsRepository(): de.quaneza.mobile.data.notifications.PushDataSource

    fun getTariffRepository(): de.quaneza.mobile.data.tariff.TariffRepository

    fun getAppContext(): Context

    fun getInteractionsRecorder(): InteractionsRecorder
}
