package com.symetor.agent

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

object CryptoUtils {
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Decrypts base64 [data] that was encrypted with the private key (RSA/ECB/PKCS1Padding), using
     * the base64 X.509 public key [pubKeyB64]; longer data is decrypted block by block.
     */
    fun decryptWithPublicKey(data: String, pubKeyB64: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(pubKeyB64))) as RSAPublicKey
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        val bytes = Base64.getMimeDecoder().decode(data)
        val block = (key.modulus.bitLength() + 7) / 8
        val out = ByteArrayOutputStream()
        for (i in bytes.indices step block) out.write(cipher.doFinal(bytes, i, minOf(block, bytes.size - i)))
        return out.toString(Charsets.UTF_8.name())
    }
}
