/*
 * Stores per-server session tokens in private preferences, encrypted with an AES-GCM key held in
 * the Android keystore. Entries are keyed by digest(server), and the server string is added as
 * authenticated data, so a value cannot be decrypted under a different server. save creates the
 * key on first use; read never creates it and returns null if the entry, the key or decryption is
 * missing or fails.
 */
package app.repertoire.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences(
        "sessions",
        android.content.Context.MODE_PRIVATE
    )
    private val alias = "repertoire-session-key"
    /**
     * Loading with null opens the device keystore, where the key stays under its alias across
     * instances.
     */
    private val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun existingKey() = keys.getKey(alias, null) as? SecretKey

    private fun key(): SecretKey {
        existingKey()?.let { return it }
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun read(server: String): String? = runCatching {
        val stored = prefs.getString(digest(server), null) ?: return null
        // The stored value is the 12-byte IV followed by the ciphertext.
        val bytes = android.util.Base64.decode(stored, android.util.Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            existingKey() ?: return null,
            GCMParameterSpec(128, bytes.copyOfRange(0, 12))
        )
        cipher.updateAAD(server.encodeToByteArray())
        cipher.doFinal(bytes, 12, bytes.size - 12).decodeToString()
    }.getOrNull()

    fun save(server: String, token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed in, so the cipher makes a new one on each call. It is put in front of
        // the ciphertext so read can split it off.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(server.encodeToByteArray())
        val value = cipher.iv + cipher.doFinal(token.encodeToByteArray())
        // commit writes at once and returns false on failure, which check turns into an
        // IllegalStateException carrying the message.
        check(prefs.edit().putString(
            digest(server),
            android.util.Base64.encodeToString(value, android.util.Base64.NO_WRAP)
        ).commit()) { "Your session could not be saved securely." }
    }

    fun clear(server: String) {
        check(prefs.edit().remove(digest(server)).commit()) { "Your session could not be cleared." }
    }
}
