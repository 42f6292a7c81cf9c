/*
 * Holds the signed-in user's LoginResult as JSON in its own SharedPreferences file and mirrors it
 * in two StateFlows, the whole result and its token. save and clear change the stored text and
 * both flows together, so both flows always describe the same user.
 */
package com.symetor.persist

import android.content.Context
import com.symetor.config.kson
import com.symetor.data.vmodel.LoginResult
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in user (login/register answer), kept in SharedPreferences as JSON. */
@Singleton
class UserStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("user_store", Context.MODE_PRIVATE)

    /**
     * A stored value that no longer decodes counts as no user instead of failing at start.
     */
    private val _user = MutableStateFlow(
        prefs.getString(KEY, null)?.let { runCatching { kson.decodeFromString<LoginResult>(it) }.getOrNull() }
    )
    val user: StateFlow<LoginResult?> = _user.asStateFlow()

    /**
     * Seeded from the stored user, so after a restart the token is present before any save.
     */
    private val _token = MutableStateFlow(_user.value?.token)
    /** The user's token, sent as the Authorization header. */
    val tokenState: StateFlow<String?> = _token.asStateFlow()

    fun save(result: LoginResult) {
        // apply writes in the background; the flows below change at once.
        prefs.edit().putString(KEY, kson.encodeToString(LoginResult.serializer(), result)).apply()
        _user.value = result
        _token.value = result.token
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
        _user.value = null
        _token.value = null
    }

    private companion object {
        const val KEY = "user"
    }
}
