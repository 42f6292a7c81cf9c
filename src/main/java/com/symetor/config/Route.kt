package com.symetor.config

import android.net.Uri

/**
 * The app's destinations. `X()` is the route name AppLayout registers; a route with arguments is
 * registered as `X() + "?query={query}"`, and [withMapArgs] builds the matching `X?query=…` string,
 * whose query holds `key$value` pairs joined by `&` (each part percent-encoded).
 */
sealed class Route(private val name: String) {
    operator fun invoke(): String = name

    /** `name?query=k1$v1&k2$v2`; null values are left out, an empty map gives the bare name. */
    fun withMapArgs(params: Map<String, Any?>): String {
        val query = params.entries.filter { it.value != null }
            .joinToString("&") { (k, v) -> Uri.encode(k) + "$" + Uri.encode(v.toString()) }
        return if (query.isEmpty()) name else "$name?query=${Uri.encode(query)}"
    }

    fun withArgs(): String = name

    data object Splash : Route("splash")
    data object Home : Route("home")
    data object Search : Route("search")
    data object Topic : Route("topic")
    data object VodLibrary : Route("vod_library")
    data object History : Route("history")
    data object Share : Route("share")
    data object Cast : Route("cast")
    data object Download : Route("download")
    data object Favor : Route("favor")
    data object Statement : Route("statement")
    data object Privacy : Route("privacy")
    data object Settings : Route("settings")
    data object Vod : Route("vod")
    data object Popup : Route("popup")
}

data class RouteInstance(
    val id: String,
    val route: Route,
    val params: MutableMap<String, Any?> = mutableMapOf(),
)

/** Reads back the `query` argument [Route.withMapArgs] wrote (already URI-decoded by Navigation). */
fun argsToMap(query: String): Map<String, String> =
    query.split('&').filter { it.contains('$') }.associate { pair ->
        val (k, v) = pair.split('$', limit = 2)
        Uri.decode(k) to Uri.decode(v)
    }
