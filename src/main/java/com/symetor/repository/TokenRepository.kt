/*
 * Keeps an access token in TokenStore and fetches a new one from the auth API only when none is
 * stored. ensureToken returns the stored token or falls through to refreshToken. refreshToken
 * holds a mutex, posts the app ID, decrypts the response data with a public key and saves the
 * result. Any exception in that path clears the store and yields null.
 */
package com.symetor.repository

import com.symetor.agent.ApiConfig
import com.symetor.agent.CryptoUtils
import com.symetor.agent.TokenStore
import com.symetor.rpc.ApiService
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

// Token持久层：缓存Token并在缺失时刷新
@Singleton
class TokenRepository @Inject constructor(
    @Named("auth_api") private val authApi: ApiService,
    private val tokenStore: TokenStore
) {
    /**
     * Lets only one refresh run at a time, so callers that queue on the lock reach the
     * double-check and reuse the token the first caller saved.
     */
    private val mutex = Mutex()
    suspend fun ensureToken(): String? {
        val cached = tokenStore.getToken()
        return cached ?: refreshToken()
    }

    fun clearToken() = tokenStore.clear()

    suspend fun refreshToken(): String? =
        mutex.withLock {
            // double-check
            tokenStore.getToken()?.let { return@withLock it }
            val token = runCatching {
                val resp = withContext(Dispatchers.IO) {
                    authApi.getGenerateKey(ApiConfig.APP_ID.toRequestBody())
                }
                // When the response has no data, nothing is decrypted or stored and the result is
                // null, but the store is left untouched because only an exception reaches
                // getOrElse.
                val decrypted = resp.data?.let {
                    val value = CryptoUtils.decryptWithPublicKey(
                        it,
                        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw4qpeOgv+MeXi57MVPqZF7SRmHR3FUelCTfrvI6vZ8kgTPpe1gMyP/8ZTvedTYjTDMqZBmn8o8Ym98yTx3zHaskPpmDR80e+rcRciPoYZcWNpwpFkrHp1l6Pjs9xHLXzf3U+N3a8QneY+jSMvgMbr00DC4XfvamfrkPMXQ+x9t3gNcP5YtuRhGFREBKP2q20gP783MCOBFwyxhZTIAsFiXrLkgZ97uaUAtqW6wtKR4HWpeaN+RLLxhBdnVjuMc9jaBl6sHMdSvTJgAajBTAd6LLA9cDmbGTxH7RGp//iZU86kFhxGl5yssZvBcx/K95ADeTmLKCsabexZVZ0Fu3dDQIDAQAB"
                    )
                    tokenStore.setToken(value)
                    value
                }
                decrypted
            }.getOrElse {
                // Clearing here drops any stale token, so the next ensureToken finds nothing and
                // requests a fresh one.
                tokenStore.clear()
                null
            }
            token
        }
}
