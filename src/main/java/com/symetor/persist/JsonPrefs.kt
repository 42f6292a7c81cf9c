package com.symetor.persist

import android.content.Context
import android.content.SharedPreferences
import com.symetor.config.kson
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/** Local storage: values kept as JSON text in SharedPreferences, each key also readable as a StateFlow. */
@Singleton
class JsonPrefs @Inject constructor(@ApplicationContext context: Context) {
    @PublishedApi
    internal val prefs: SharedPreferences = context.getSharedPreferences("json_prefs", Context.MODE_PRIVATE)

    @PublishedApi
    internal val flows = ConcurrentHashMap<String, MutableStateFlow<Any?>>()

    /** The stored value, or null when absent or no longer decodable. */
    inline fun <reified T> get(key: String): T? =
        prefs.getString(key, null)?.let { runCatching { kson.decodeFromString<T>(it) }.getOrNull() }

    inline fun <reified T> put(key: String, value: T) {
        prefs.edit().putString(key, kson.encodeToString(value)).apply()
        flows[key]?.value = value
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> flow(key: String): StateFlow<T?> =
        flows.getOrPut(key) { MutableStateFlow<Any?>(get<T>(key)) } as StateFlow<T?>
}
