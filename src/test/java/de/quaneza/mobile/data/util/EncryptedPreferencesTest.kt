/*
 * Checks that EncryptedPreferences stores values that can't be read from the plain
 * SharedPreferences file, and reads them back. It also checks that KeystoreCipher replaces a
 * stored key it cannot use and reports each failure to its error listeners.
 */
package de.quaneza.mobile.data.util

import android.app.Application
import android.content.Context
import app.crypto.KeystoreCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedPreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun valuesAreStoredEncryptedAndReadBack() {
        val store = EncryptedPreferences(context, "secure")
        store.putString("token", "secret")
        store.putInt("state", 1)

        // Reads the same file without decryption to see what is actually stored.
        val raw = context.getSharedPreferences("secure", Context.MODE_PRIVATE).getString("token", null)!!
        assertTrue(raw.isNotEmpty())
        assertNotEquals("secret", raw)
        // A new instance over the same file decrypts the value, so the key outlives the instance
        // that wrote it.
        assertEquals("secret", EncryptedPreferences(context, "secure").getString("token"))
        assertNull(store.getString("missing"))

        store.clear()
        assertNull(store.getString("token"))
        // After clear() an absent int reads as 0.
        assertEquals(0, store.getIntOrZero("state"))
    }

    @Test fun aDamagedStoredKeyIsReplacedAndReported() {
        val encrypted = KeystoreCipher(context).encryptString("old secret")
        // Overwrites the stored key with a value that is not a usable key, before a new cipher
        // reads it.
        context.getSharedPreferences("crypto", Context.MODE_PRIVATE).edit().putString("crypto_key", "AAAA").commit()
        val errors = mutableListOf<Exception>()
        val cipher = KeystoreCipher(context)
        cipher.addErrorListener(object : KeystoreCipher.ErrorListener {
            override fun onError(error: Exception) { errors.add(error) }
        })

        assertEquals("new secret", cipher.decryptString(cipher.encryptString("new secret")))
        // Encryption still round-trips, with one error reported for the replaced key.
        assertEquals(1, errors.size)
        // Input that is not valid ciphertext decrypts to an empty string and reports a second
        // error.
        assertEquals("", cipher.decryptString("AAAA"))
        assertEquals(2, errors.size)
        // Values encrypted with the lost key can no longer be read.
        assertNotEquals("old secret", cipher.decryptString(encrypted))
    }
}
