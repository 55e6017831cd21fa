package de.quaneza.mobile.host

import androidkeystore.AndroidKeyStoreStandIn
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part of the device: installs the keystore stand-in (stubs/) before each test's
 * application starts, as the platform installs its keystore provider at process start, and takes the port of the
 * test's backend stand-in that the endpoint settings name (EndpointResources).
 */
class KeystoreHostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStandIn.install()
        TestBackend.takeFreePort()
    }
}
