package de.quaneza.mobile.data.util

import android.content.Context
import app.crypto.b_2

/**
 * Holds one process-wide client, built from the first Context passed in.
 */
object ErrorReporter {
    private var client: b_2? = null

    fun getClient(context: Context): b_2 {
        // Later contexts are ignored once the client exists.
        if (client == null) {
            client = b_2(context)
        }
        return client!!
    }

    fun setErrorListener(errorListener: ErrorListener) {
        // Does nothing until getClient has created the client.
        client?.d(ErrorListenerAdapter(errorListener))
    }

    interface ErrorListener {
        fun onError(exception: Exception)
    }

    /**
     * Adapts an [ErrorListener] to the [b_2.b_3] callback.
     */
    private class ErrorListenerAdapter(private val errorListener: ErrorListener) : b_2.b_3 {
        override fun a(e: Exception) = errorListener.onError(e)
    }
}
