/*
 * Keeps the launcher's dynamic app shortcuts for chat, document upload and appointment booking in
 * step with the feature states that a ShortcutsPresenter emits. The constructor builds the
 * presenter from use cases that all take their interactors from the given ServiceLocator. start
 * subscribes to the presenter's results and calls observeLogout, refresh calls
 * observeFeatureSupport, and stop calls the presenter's refresh, disposes the subscription and
 * clears the weak context. Each result goes through onShortcutState, which clears every shortcut,
 * leaves them alone, or removes unsupported ones and publishes the full set again. The id, label
 * and builder mappings tie each shortcut's id, label, rank and intent to one ProfileFeature, and
 * featureForId reverses the id mapping.
 */
package de.quaneza.mobile.shortcuts

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import de.quaneza.mobile.R
import de.quaneza.mobile.appointment.AppointmentActivity
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.shortcut.ShortcutFeatureSupportUseCase
import de.quaneza.mobile.shortcut.ShortcutsPresenter
import de.quaneza.mobile.data.appointment.AppointmentAvailabilityUseCase
import de.quaneza.mobile.data.chat.LoggedInStateProvider
import de.quaneza.mobile.data.chat.VideoConsultationSupport
import de.quaneza.mobile.data.documents.UploadEligibility
import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.profile.ProfileFeaturesUseCase
import de.quaneza.mobile.main.MainActivity
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

/**
 * This class manages the dynamic shortcuts.
 *
 * @param context    the `Context`
 * @param interactorLocator the [ServiceLocator]
 */
@android.annotation.TargetApi(Build.VERSION_CODES.N_MR1)
class AppShortcutManager(context: Context, interactorLocator: ServiceLocator) {

  /**
   * Source of the ShortcutsResult stream that drives every change this class makes to the dynamic
   * shortcuts.
   */
  private val presenter: ShortcutsPresenter
  /**
   * Held weakly so this manager does not keep the context alive; each handler reads it through
   * get() and returns early once it is null, as after stop().
   */
  private val contextRef: WeakReference<Context> = WeakReference(context)
  /**
   * Set by start() and disposed by stop(); it stays null when start() returns early below API 25,
   * which is why stop() checks it.
   */
  private var subscription: Disposable? = null

  init {
    presenter = ShortcutsPresenter(
      ShortcutFeatureSupportUseCase(
        interactorLocator.getAuthInteractor(),
        ProfileFeaturesUseCase(
          interactorLocator.getProfileInteractor(),
          UploadEligibility(
            interactorLocator.getProfileInteractor(),
            interactorLocator.getAuthInteractor()
          ),
          LoggedInStateProvider(interactorLocator),
          AppointmentAvailabilityUseCase(
            interactorLocator,
            DefaultSchedulers(),
            FeatureFlags
          ),
          VideoConsultationSupport(interactorLocator)
        )
      ),
      interactorLocator
    )
  }

  /**
   * Maps features to shortcut objects in input order, and the else branch skips features that have
   * no shortcut; for [FEATURE_UPLOAD_DOCUMENT, FEATURE_START_CHAT] it returns the upload shortcut
   * (rank 3) and then the chat shortcut (rank 1).
   */
  private fun buildShortcuts(
    context: Context,
    supportedFeatures: Array<ProfileFeature>
  ): List<ShortcutInfo> {
    val shortcuts = mutableListOf<ShortcutInfo>()
    for (feature in supportedFeatures) {
      val shortcut = when (feature) {
        ProfileFeature.FEATURE_BOOK_APPOINTMENT -> createAppointmentShortcut(context)
        ProfileFeature.FEATURE_START_CHAT -> createChatShortcut(context)
        ProfileFeature.FEATURE_UPLOAD_DOCUMENT -> createUploadShortcut(context)
        else -> continue
      }
      shortcuts.add(shortcut)
    }
    return shortcuts
  }

  /**
   * Must return the same strings that the create*Shortcut methods pass to setShortLabel, because
   * matchesShortcuts compares against them; any feature other than the three throws.
   */
  private fun labelForFeature(context: Context, feature: ProfileFeature): String {
    return when (feature) {
      ProfileFeature.FEATURE_START_CHAT -> context.getString(
        R.string.ShortcutAction_StartChat
      )
      ProfileFeature.FEATURE_UPLOAD_DOCUMENT -> context.getString(
        R.string.ShortcutAction_StartScan
      )
      ProfileFeature.FEATURE_BOOK_APPOINTMENT -> context.getString(
        R.string.ShortcutAction_StartAppointment
      )
      else -> throw IllegalArgumentException()
    }
  }

  fun start() {
    // ShortcutManager exists only from API 25 (N_MR1), so on older devices nothing is subscribed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
    // No scheduler is applied here, so each result is handled on whatever thread the presenter's
    // stream delivers it.
    subscription = presenter.getResults().subscribe { onShortcutState(it) }
    presenter.observeLogout()
  }

  /**
   * Updates the shortcuts.
   */
  fun refresh() {
    // Unlike start(), this has no API level check.
    presenter.observeFeatureSupport()
  }

  fun stop() {
    presenter.refresh()
    if (subscription != null) subscription!!.dispose()
    // After this, onShortcutState and applyShortcuts find no context and return without touching
    // the shortcuts.
    contextRef.clear()
  }

  /**
   * Handles one result in this order: a missing context or ERROR changes nothing;
   * REMOVE_ALL_SHORTCUTS clears every dynamic shortcut; an exact match with the current shortcuts
   * changes nothing; otherwise UPDATE_SHORTCUTS removes stale shortcuts and publishes the set
   * again, and any other state changes nothing.
   */
  private fun onShortcutState(result: ShortcutsPresenter.ShortcutsResult) {
    val context = contextRef.get() ?: return
    if (result.state == ShortcutsPresenter.ShortcutAction.ERROR) return
    val shortcutManager = (context.getSystemService(Context.SHORTCUT_SERVICE)
        as ShortcutManager)
    if (result.state == ShortcutsPresenter.ShortcutAction.REMOVE_ALL_SHORTCUTS) {
      shortcutManager.removeAllDynamicShortcuts()
      return
    }
    // Checked before the UPDATE branch so that an unchanged set is not rewritten.
    val isMatchedShortcut = matchesShortcuts(context, shortcutManager, result.supportedFeatures)
    if (isMatchedShortcut) {
      return
    }
    if (result.state == ShortcutsPresenter.ShortcutAction.UPDATE_SHORTCUTS) {
      val supportedFeatures = result.supportedFeatures
      // Removal runs before applyShortcuts, which then replaces the whole dynamic set with the
      // list built from supportedFeatures.
      removeStaleShortcuts(shortcutManager, supportedFeatures)
      applyShortcuts(shortcutManager, supportedFeatures)
    }
  }

  private fun applyShortcuts(
    shortcutManager: ShortcutManager,
    supportedFeatures: Array<ProfileFeature>
  ) {
    val context = contextRef.get() ?: return
    shortcutManager.dynamicShortcuts =
      buildShortcuts(context, supportedFeatures)
  }

  private fun removeStaleShortcuts(
    shortcutManager: ShortcutManager,
    supportedFeatures: Array<ProfileFeature>
  ) {
    val shortcuts = shortcutManager.dynamicShortcuts
    val staleShortcuts: MutableList<String> = mutableListOf()
    for (shortcut in shortcuts) {
      val id = shortcut.id
      // Each current id is mapped back to its feature, so any dynamic shortcut whose id is not one
      // of the three constants makes featureForId throw. Example: with chat and upload published
      // and supportedFeatures = [FEATURE_START_CHAT], upload_doc_shortcut is collected and removed
      // in one call.
      val feature = featureForId(id)
      // The shortcut is no longer supported
      if (!supportedFeatures.contains(feature)) {
        staleShortcuts.add(shortcut.id)
      }
    }
    if (staleShortcuts.isNotEmpty()) {
      shortcutManager.removeDynamicShortcuts(staleShortcuts)
    }
  }

  /**
   * True only when the current shortcuts match supportedFeatures one to one by position, in both
   * id and short label. Current [chat, upload] against [FEATURE_UPLOAD_DOCUMENT,
   * FEATURE_START_CHAT] returns false because the first id differs. A changed label string also
   * returns false and forces a rebuild.
   */
  private fun matchesShortcuts(
    context: Context,
    shortcutManager: ShortcutManager,
    supportedFeatures: Array<ProfileFeature>
  ): Boolean {
    val shortcuts = shortcutManager.dynamicShortcuts
    // Two published shortcuts against three supported features return false at once; an empty
    // array matches only when no shortcut is published.
    if (shortcuts.size != supportedFeatures.size) return false
    for ((i, shortcut) in shortcuts.withIndex()) {
      val feature = supportedFeatures[i]
      if (shortcut.id != idForFeature(feature)) {
        return false
      }
      if (shortcut.shortLabel != labelForFeature(context, feature)) {
        return false
      }
    }
    return true
  }

  /**
   * Inverse of featureForId, so both must change together whenever a shortcut is added; it throws
   * for features that have no shortcut.
   */
  private fun idForFeature(feature: ProfileFeature): String {
    return when (feature) {
      ProfileFeature.FEATURE_START_CHAT -> CHAT_SHORTCUT_ID
      ProfileFeature.FEATURE_UPLOAD_DOCUMENT -> UPLOAD_SHORTCUT_ID
      ProfileFeature.FEATURE_BOOK_APPOINTMENT -> APPOINTMENT_SHORTCUT_ID
      else -> throw IllegalArgumentException()
    }
  }

  /**
   * Builds the chat shortcut for the dynamic shortcut manager.
   *
   * @param context the `Context`
   * @return the shortcut
   */
  private fun createChatShortcut(context: Context): ShortcutInfo {
    // The explicit component sends this VIEW intent straight to MainActivity, with the https link
    // as its data.
    val url = "https://" + context.getString(R.string.deeplink_host) + "/chat?action=create"
    val shortcutTitle = context.getString(R.string.ShortcutAction_StartChat)
    return ShortcutInfo.Builder(context, CHAT_SHORTCUT_ID)
      .setRank(CHAT_RANK)
      .setShortLabel(shortcutTitle)
      .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_concierge))
      .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java))
      .build()
  }

  /**
   * Builds the document upload shortcut for the dynamic shortcut manager.
   *
   * @param context the `Context`
   * @return the shortcut
   */
  private fun createUploadShortcut(context: Context): ShortcutInfo {
    val url = "https://" + context.getString(R.string.deeplink_host) + "/document?action=scan"
    val scanTitle = context.getString(R.string.ShortcutAction_StartScan)
    return ShortcutInfo.Builder(context, UPLOAD_SHORTCUT_ID)
      .setRank(UPLOAD_RANK)
      .setShortLabel(scanTitle)
      .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_doc_upload))
      .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java))
      .build()
  }

  /**
   * Builds the appointment shortcut for the dynamic shortcut manager.
   *
   * @param context the `Context`
   * @return the shortcut
   */
  private fun createAppointmentShortcut(context: Context): ShortcutInfo {
    // Unlike the chat and upload shortcuts, this one targets AppointmentActivity directly.
    val url = "https://" + context.getString(R.string.deeplink_host) + "/appointment"
    val shortcutTitle = context.getString(R.string.ShortcutAction_StartAppointment)
    return ShortcutInfo.Builder(context, APPOINTMENT_SHORTCUT_ID)
      .setRank(APPOINTMENT_RANK)
      .setShortLabel(shortcutTitle)
      .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_book))
      .setIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url), context, AppointmentActivity::class.java)
      )
      .build()
  }

  /**
   * Throws with the id as its message for any id outside the three constants, which aborts
   * removeStaleShortcuts.
   */
  private fun featureForId(id: String): ProfileFeature {
    return when (id) {
      CHAT_SHORTCUT_ID -> ProfileFeature.FEATURE_START_CHAT
      UPLOAD_SHORTCUT_ID -> ProfileFeature.FEATURE_UPLOAD_DOCUMENT
      APPOINTMENT_SHORTCUT_ID -> ProfileFeature.FEATURE_BOOK_APPOINTMENT
      else -> throw IllegalArgumentException(id)
    }
  }

  private companion object {
    private const val CHAT_SHORTCUT_ID = "create_chat_shortcut"
    private const val UPLOAD_SHORTCUT_ID = "upload_doc_shortcut"
    private const val APPOINTMENT_SHORTCUT_ID = "open_appointment_shortcut"
    /**
     * Ranks set the launcher order among these shortcuts: chat first, appointment second, upload
     * third.
     */
    private const val CHAT_RANK = 1
    private const val APPOINTMENT_RANK = 2
    private const val UPLOAD_RANK = 3
  }

}
