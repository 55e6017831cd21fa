package de.quaneza.mobile.host

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Runs a test in the app's host as Android starts the app: a fresh process, whose manifest content providers
 * (Firebase's, androidx.startup's, ML Kit's and LeakCanary's initialisers) are installed before the application's onCreate.
 * Robolectric keeps one process (sandbox) for many tests, so the libraries' process-wide instances that those
 * providers create are dropped first, as a new process wouldn't have them.
 */
class AppHost(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox.bootstrappedClass<Any>(Class.forName("com.google.firebase.FirebaseApp"))
            .getMethod("clearInstancesForTest").invoke(null)
        val mlKit = sandbox.bootstrappedClass<Any>(Class.forName("com.google.mlkit.common.sdkinternal.MlKitContext"))
        mlKit.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == mlKit }
            .forEach { it.isAccessible = true; it.set(null, null) }
        sandbox.bootstrappedClass<Any>(Class.forName("leakcanary.AppWatcher")).getDeclaredField("installCause")
            .apply { isAccessible = true }.set(null, null)
        installContentProviders(sandbox, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        super.afterTest(method, bootstrappedMethod)
        installContentProviders(getSandbox(method), false)
    }

    private fun installContentProviders(sandbox: Sandbox, install: Boolean) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, install)
    }
}
