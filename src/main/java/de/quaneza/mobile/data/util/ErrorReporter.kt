/*
 * Keeps one KeystoreCipher, created on the first getClient call and reused afterwards, and passes
 * its errors on to an ErrorListener through ErrorListenerAdapter.
 */
package de.quaneza.mobile.data.util

import android.content.Context
import app.crypto.KeystoreCipher

object ErrorReporter {
    private var client: KeystoreCipher? = null

    fun getClient(context: Context): KeystoreCipher {
        if (client == null) {
            client = KeystoreCipher(context)
        }
        return client!!
    }

    /**
     * Does nothing while no client exists, so getClient must run first or the listener is never
     * registered.
     */
    fun setErrorListener(errorListener: ErrorListener) {
        client?.addErrorListener(ErrorListenerAdapter(errorListener))
    }

    interface ErrorListener {
        fun onError(exception: Exception)
    }

    /**
     * Adapts an [ErrorListener] to the [KeystoreCipher.ErrorListener] callback.
     */
    private class ErrorListenerAdapter(private val errorListener: ErrorListener) : KeystoreCipher.ErrorListener {
        override fun onError(e: Exception) = errorListener.onError(e)
    }
}
