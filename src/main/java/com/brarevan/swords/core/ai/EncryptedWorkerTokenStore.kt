/*
 * Persists a worker token encrypted with AES-GCM. save encrypts with a Keystore key created on
 * first use and commits the ciphertext, IV and expiry together; load reverses this and returns
 * null when anything is missing or unusable. A failed decryption wipes the stored entries and
 * deletes the Keystore key, so the next save generates a fresh key. clear removes only the
 * preference entries and leaves the key in place.
 */
package com.brarevan.swords.core.ai

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Worker 令牌的加密存储；密文和 IV 放入私有 SharedPreferences，密钥留在 Android Keystore。 */
class EncryptedWorkerTokenStore(context: Context) : WorkerTokenStore {
    private val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun load(): SavedWorkerToken? {
        // Missing ciphertext or IV returns null without touching the key. getLong defaults to 0
        // below, so an absent expiry also counts as nothing stored.
        val encoded = prefs.getString(encryptedTokenKey, null) ?: return null
        val encodedIv = prefs.getString(initializationVectorKey, null) ?: return null
        val expiresAt = prefs.getLong(expiresAtKey, 0)
        if (expiresAt <= 0) return null
        return runCatching {
            val cipher = Cipher.getInstance(transformation)
            // Decryption reuses the IV saved with the ciphertext, with a 128-bit tag. GCM checks
            // the tag in doFinal, so tampered or mismatched data throws and reaches getOrElse.
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                GCMParameterSpec(gcmTagLengthBits, Base64.decode(encodedIv, Base64.NO_WRAP)),
            )
            val plaintext = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP))
            val value = String(plaintext, StandardCharsets.UTF_8)
            // A blank plaintext is treated as corruption, the same as a decryption error.
            require(value.isNotBlank())
            SavedWorkerToken(value, expiresAt)
        }.getOrElse {
            // 解密失败时清除已保存的令牌和密钥，不向调用方抛出加密错误。
            resetCorruptedStorage()
            null
        }
    }

    override fun save(token: SavedWorkerToken) {
        require(token.value.isNotBlank() && token.expiresAtSeconds > 0)
        // No IV is passed because the key requires randomized encryption. The cipher picks a fresh
        // IV, which is read back below through cipher.iv.
        val cipher = Cipher.getInstance(transformation).apply { init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey()) }
        val ciphertext = cipher.doFinal(token.value.toByteArray(StandardCharsets.UTF_8))
        val saved = prefs.edit()
            .putString(encryptedTokenKey, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString(initializationVectorKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putLong(expiresAtKey, token.expiresAtSeconds)
            .commit()
        if (!saved) error("无法保存 Worker 安装令牌")
    }

    override fun clear() {
        // apply writes asynchronously and has no result to check.
        prefs.edit()
            .remove(encryptedTokenKey)
            .remove(initializationVectorKey)
            .remove(expiresAtKey)
            .apply()
    }

    /**
     * Returns the existing AES key under keyAlias, or else generates a 256-bit GCM key in the
     * Android Keystore. Synchronized so that two concurrent callers on this instance cannot both
     * miss the alias and each generate a key.
     */
    @Synchronized private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private fun resetCorruptedStorage() {
        clear()
        // Errors while deleting the key are ignored, because the preferences have already been
        // cleared.
        runCatching {
            val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
            keyStore.deleteEntry(keyAlias)
        }
    }

    private companion object {
        const val preferencesName = "swords_worker_auth"
        const val encryptedTokenKey = "encrypted_token"
        const val initializationVectorKey = "initialization_vector"
        const val expiresAtKey = "expires_at_seconds"
        const val keyAlias = "swords_worker_token_aes_v1"
        const val transformation = "AES/GCM/NoPadding"
        const val gcmTagLengthBits = 128
        const val androidKeyStore = "AndroidKeyStore"
    }
}
