/*
 * Keeps one EC P-256 signing key in the Android Keystore and signs 32-byte nonces with it.
 * Construction creates the key pair under a fixed alias if it is absent, then loads that entry, so
 * later instances reuse the same key. publicKey returns the encoded public half for the peer, and
 * sign produces the matching signature.
 */
package ru.weldatia.control

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class LocalKey {
    private val entry: KeyStore.PrivateKeyEntry

    init {
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keys.containsAlias(alias)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
                generateKeyPair()
            }
        }
        entry = keys.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    val publicKey: ByteArray get() = entry.certificate.publicKey.encoded

    fun sign(nonce: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            require(nonce.size == 32)
            initSign(entry.privateKey)
            // The ASCII prefix and its trailing zero byte are signed ahead of the nonce, so a
            // signature over the bare nonce will not verify.
            update("AMAI-LOCAL-V1\u0000".toByteArray(Charsets.US_ASCII))
            update(nonce)
            sign()
        }

    private companion object { const val alias = "weldatia-local-v1" }
}
