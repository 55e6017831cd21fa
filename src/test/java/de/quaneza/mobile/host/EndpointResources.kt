package de.quaneza.mobile.host

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.net.ServerSocket

/**
 * The host's network settings: the app's endpoint settings (string resources) name the backend stand-in at its
 * default address; in a test they name the stand-in on a free port of this machine, chosen for each test before
 * its application starts ([TestBackend.url]).
 */
@Implements(Resources::class)
class EndpointResources : ShadowResources() {
    @RealObject
    private lateinit var real: Resources

    @Implementation
    protected fun getText(id: Int): CharSequence {
        val text = reflector(ResourcesReflector::class.java, real).getText(id)
        return if (text.startsWith(TestBackend.DEFAULT_URL)) TestBackend.url + text.removePrefix(TestBackend.DEFAULT_URL) else text
    }

    @ForType(Resources::class)
    private interface ResourcesReflector {
        @Direct
        fun getText(id: Int): CharSequence
    }
}

/** Where a test's backend stand-in listens: a free loopback port, taken anew for each test. */
object TestBackend {
    const val DEFAULT_URL = "http://127.0.0.1:8089/"
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port/"

    fun takeFreePort() {
        port = ServerSocket(0).use { it.localPort }
    }
}
