// Replacement for the ESP provisioning library's Security1, written from the modules' calls: an
// X25519 key exchange whose shared secret, XOR SHA-256 of the proof of possession when one is given,
// keys AES-256-CTR with the device's random as IV. Each side keeps one keystream that every later
// encrypt and decrypt continues, in message order.
package com.espressif.provisioning.security

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Security1(private val pop: String?) {
    private val keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    private val publicKey = rawPublicKey(keyPair.public)
    private var cipher: Cipher? = null
    private var step = 0

    /**
     * null -> M1, the own public key; R1 (device public key + 16 random bytes) -> M2, the device's
     * key encrypted; R2 -> null once it decrypts to the own public key, else it throws.
     */
    fun getNextRequestInSession(response: ByteArray?): ByteArray? {
        step++
        if (step == 1) {
            return publicKey
        }
        if (step == 2) {
            val devicePublicKey = response!!.copyOfRange(0, 32)
            cipher = sessionCipher(keyPair.private, devicePublicKey, response.copyOfRange(32, 48), pop)
            return encrypt(devicePublicKey)
        }
        if (!decrypt(response!!).contentEquals(publicKey)) {
            throw GeneralSecurityException("the device did not prove the session key")
        }
        return null
    }

    fun encrypt(data: ByteArray): ByteArray = cipher!!.update(data) ?: ByteArray(0)

    fun decrypt(data: ByteArray): ByteArray = encrypt(data)

    companion object {
        private val X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

        fun rawPublicKey(key: PublicKey): ByteArray = key.encoded.copyOfRange(X509_PREFIX.size, X509_PREFIX.size + 32)

        /** One side's session keystream: its private key, the peer's raw public key, the device random, the PoP. */
        fun sessionCipher(privateKey: PrivateKey, peerPublicKey: ByteArray, random: ByteArray, pop: String?): Cipher {
            // The provider that makes the key pairs also runs the agreement.
            val provider = KeyPairGenerator.getInstance("X25519").provider
            val agreement = KeyAgreement.getInstance("X25519", provider)
            agreement.init(privateKey)
            agreement.doPhase(KeyFactory.getInstance("X25519", provider).generatePublic(X509EncodedKeySpec(X509_PREFIX + peerPublicKey)), true)
            val key = agreement.generateSecret()
            if (!pop.isNullOrEmpty()) {
                val digest = MessageDigest.getInstance("SHA-256").digest(pop.toByteArray())
                for (i in key.indices) key[i] = (key[i].toInt() xor digest[i].toInt()).toByte()
            }
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(random))
            return cipher
        }
    }
}
