/*
 * Keeps one API token in a private preferences file; getToken returns null until setToken runs,
 * and again after clear.
 */
package com.symetor.agent

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The API token (from getGenerateKey), kept in SharedPreferences. */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("api_token", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY, null)

    /**
     * apply saves to disk asynchronously, but getToken sees the new value at once.
     */
    fun setToken(token: String) = prefs.edit().putString(KEY, token).apply()

    fun clear() = prefs.edit().remove(KEY).apply()

    private companion object {
        const val KEY = "token"
    }
}
