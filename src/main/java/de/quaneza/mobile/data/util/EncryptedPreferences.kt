package de.quaneza.mobile.data.util

import android.content.Context
import androidx.annotation.StringRes
import app.crypto.KeystoreCipher

/**
 * A [SharedPreferencesStore] which encrypts the values it stores.
 */
class EncryptedPreferences(context: Context, name: String) : SharedPreferencesStore(context, name) {

  /**
   * Shares the client held by ErrorReporter.
   */
  private val crypto: KeystoreCipher = ErrorReporter.getClient(context)

  override fun getString(key: String): String? {
    // A missing key returns null without reaching decryptString.
    return super.getString(key)?.let {
      crypto.decryptString(it)
    }
  }

  override fun putString(key: String, value: String) {
    // Values pass through encryptString before being stored, and getString reverses this with
    // decryptString.
    return super.putString(key, crypto.encryptString(value))
  }

  override fun getString(@StringRes key: Int): String? {
    val resolvedKey = context.getString(key)
    return getString(resolvedKey)
  }

  /**
   * Resource keys are resolved and routed through putString, so they are transformed too.
   */
  override fun putStringByResource(@StringRes key: Int, value: String) {
    val resolvedKey = context.getString(key)
    putString(resolvedKey, value)
  }
}
