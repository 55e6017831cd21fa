package de.quaneza.mobile.support

import android.content.Context
import android.text.TextUtils
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.appupdate.AppUpdatePref

/**
 * Stores the app settings in shared preferences.
 */
class ConsentStore private constructor(context: Context) : AppUpdatePref {

  /**
   * Settings store that performs all persistence interactions.
   */
  val store = SharedPreferencesStore(context, R.string.pref_shared_preference_name)

  object Types {
    const val TYPE_0 = 0
    const val TYPE_1 = 1
    const val TYPE_2 = 2
    const val TYPE_3 = 3
    const val TYPE_4 = 4
    const val TYPE_5 = 5
    const val TYPE_6 = 6
  }

  companion object ConsentStoreFactory {
    const val LEGACY_VERSION = 5

    /**
     * The resources references.
     */
    @JvmField
    val PREFERENCES_NAME_RES = R.string.pref_shared_preference_name
    private val CURRENT_VERSION_RES = R.string.pref_current_version_actual
    private val CONSENT_SHOWN_RES = R.string.pref_tracking_consent_shown
    private val TRACKING_ENABLED_RES = R.string.pref_tracking_enabled
    private val LAST_UPDATE_REQUESTED_RES = R.string.pref_last_requested_in_app_update_version_code

    @JvmField
    val API_ENDPOINT_RES = R.string.pref_api_endpoint

    @JvmField
    val FREEMIUM_ENDPOINT_RES = R.string.pref_freemium_endpoint

    @JvmField
    val XMAS_LET_IT_SNOW_RES = R.string.pref_xmas_let_it_snow
    private const val DEFAULT_PIN_LOCK_TIME_OUT = 60
    /**
     * Holds the single instance. The first context passed builds it, and contexts passed later are
     * ignored.
     */
    private var instance: ConsentStore? = null

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    @Synchronized
    fun getInstance(context: Context): ConsentStore {
      if (instance == null) instance = ConsentStore(context)
      return instance!!
    }

    fun getInstance(controller: Controller): ConsentStore {
      // The !! throws NullPointerException when getApplicationContext() returns null.
      return getInstance(controller.getApplicationContext()!!)
    }
  }

  fun getEndpointUrl(context: Context, type: ServiceLocator2.Endpoint): String {
    var label: String? = store.getString(type.keyResId)

    // Null becomes empty so the single check below covers both a missing and an empty stored
    // value.
    label = label ?: ""

    // Falls back to the endpoint's resource string. For example, a stored empty string yields
    // context.getString(type.labelResId).
    if (TextUtils.isEmpty(label)) {
      label = context.getString(type.labelResId)
    }
    return label
  }

  /**
   * Returns 60 when nothing is stored.
   */
  fun getPinLockTimeOut() = store.getIntByResource(R.string.pref_pin_lock_time_out, DEFAULT_PIN_LOCK_TIME_OUT)

  /**
   * Returns 0 when no version was ever stored.
   */
  fun getCurrentVersion() = store.getIntByResource(CURRENT_VERSION_RES, 0)

  fun setCurrentVersion(value: Int) {
    store.putIntByResource(CURRENT_VERSION_RES, value)
  }

  /**
   * Whether the tracking consent was already shown to the user.
   */
  fun isTrackingConsentShown() = store.getBooleanByResource(CONSENT_SHOWN_RES, false)

  /**
   * @param value `true` if the tracking consent is shown to the user.
   */
  fun setTrackingConsentShown(value: Boolean) {
    store.putBooleanByResource(CONSENT_SHOWN_RES, value)
  }

  /**
   * Whether tracking is enabled in the application.
   */
  fun isTrackingEnabled() = store.getBooleanByResource(TRACKING_ENABLED_RES, false)

  /**
   * @param value `true` if the tracking is enabled.
   */
  fun setTrackingEnabled(value: Boolean) {
    store.putBooleanByResource(TRACKING_ENABLED_RES, value)
  }

  /**
   * {@inheritDoc}
   */
  override fun getLastUpdateRequested(): Int {
    // Returns -1 when no value has been stored.
    return store.getIntByResource(LAST_UPDATE_REQUESTED_RES, -1)
  }

  /**
   * {@inheritDoc}
   */
  override fun setLastUpdateRequested(value: Int) {
    store.putIntByResource(LAST_UPDATE_REQUESTED_RES, value)
  }

}
