/*
 * Supplies SapManager to dependency injection by returning the holder's shared instance, so
 * SapManagerHolder.initialize must run first.
 */
package k.d.b.license

import android.app.Application
import io.gallero.sap.SapManager
import javax.inject.Inject
import javax.inject.Provider

/**
 * [Provider] for [SapManager]
 */
class SapManagerProvider @Inject constructor (
        private val context: Application
) : Provider<SapManager> {

    override fun get(): SapManager {
        return SapManagerHolder.getInstance()
    }
}
