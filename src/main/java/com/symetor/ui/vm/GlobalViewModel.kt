/*
 * App-wide view model for the account, the start-up prefetch and navigation. Navigation events go
 * through the singleton NavigationBus, so every instance feeds the same channel. login and
 * register share account(), which turns HTTP errors and non-zero codes into IllegalStateException
 * carrying the server's message. VIP status and its refresh come straight from PlaybackGate.
 */
package com.symetor.ui.vm

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.symetor.agent.Event
import com.symetor.agent.EventBus
import com.symetor.agent.NavigationEvent
import com.symetor.agent.NavigationEventData
import com.symetor.config.Route
import com.symetor.config.kson
import com.symetor.data.vmodel.GenericResponse
import com.symetor.data.vmodel.LoginResult
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodDetail
import com.symetor.extension.getVersionName
import com.symetor.persist.UserStore
import com.symetor.rpc.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/** One app-wide bus, so events emitted from any destination's GlobalViewModel reach AppLayout. */
@Singleton
class NavigationBus @Inject constructor() {
    /**
     * trySend never suspends; when the buffer is full, the event is dropped.
     */
    private val channel = Channel<NavigationEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to one collector only, so several collectors would split the
     * events between them.
     */
    val navEvents: Flow<NavigationEvent> = channel.receiveAsFlow()
    fun emit(event: NavigationEvent) {
        channel.trySend(event)
    }
}

@HiltViewModel
class GlobalViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    private val userStore: UserStore,
    private val playbackGate: PlaybackGate,
    val navigationBus: NavigationBus,
) : ViewModel() {

    val userFlow: Flow<LoginResult?> = userStore.user

    /** Full access: today's playback pass. */
    val isVip: StateFlow<Boolean> = playbackGate.allowedToday

    fun emitNavEvent(event: NavigationEvent) = navigationBus.emit(event)

    /** Loaded once at start: the announcement popup and the update check. */
    fun prefetch() {
        viewModelScope.launch {
            // A failed popup call shows nothing. Only the first entry with non-blank content is
            // shown.
            runCatching { api.getPopup().data }.getOrNull()
                ?.firstOrNull { it.content.isNotBlank() }
                ?.let { emitNavEvent(NavigationEvent.Popup(NavigationEventData(Route.Popup(), it.content))) }
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // A toast appears only when the server's versionCode is above the installed long
            // version code. Any failure of the call means no toast.
            runCatching {
                api.checkUpdate(
                    mapOf(
                        "versionName" to getVersionName(context),
                        "versionCode" to PackageInfoCompat.getLongVersionCode(info).toString(),
                    )
                ).data
            }.getOrNull()
                ?.takeIf { it.versionCode > PackageInfoCompat.getLongVersionCode(info) }
                ?.let { EventBus.publish(Event.Toast("发现新版本 ${it.versionName}")) }
        }
    }

    /** Throws with the server's reason when refused. */
    suspend fun login(username: String, password: String) {
        // save runs only after account returns, so a refused login stores nothing.
        userStore.save(account { api.login(mapOf("username" to username, "password" to password)) })
    }

    /** Throws with the server's reason when refused; the user then logs in. */
    suspend fun register(username: String, password: String) {
        // The returned account is discarded and nothing is stored.
        account { api.register(mapOf("username" to username, "password" to password)) }
    }

    private suspend fun account(call: suspend () -> GenericResponse<LoginResult>): LoginResult {
        val resp = try {
            call()
        } catch (e: HttpException) {
            // Reads the "msg" field of the JSON error body. A missing or non-JSON body yields
            // null, and the fallback text is used instead.
            val msg = runCatching {
                kson.parseToJsonElement(e.response()?.errorBody()?.string() ?: "").jsonObject["msg"]?.jsonPrimitive?.content
            }.getOrNull()
            throw IllegalStateException(msg ?: "操作失败", e)
        }
        // Success needs both code 0 and non-null data. Code 0 with null data still throws, using
        // resp.msg or the fallback.
        return resp.data?.takeIf { resp.code == 0 } ?: throw IllegalStateException(resp.msg ?: "操作失败")
    }

    fun onRelatedVodClick(vod: VodBean, current: VodDetail?) {
        if (vod.isCategory()) return
        // When the clicked vod has no typeId, tid falls back to the current detail's typeId. If
        // both are null, null is passed.
        val params = mutableMapOf<String, Any?>("id" to vod.id, "tid" to (vod.typeId ?: current?.typeId))
        emitNavEvent(NavigationEvent.NavigateNew(Route.Vod.withMapArgs(params)))
    }

    /** Re-reads today's playback pass (it lapses when the day changes). */
    fun fetchWatched() = playbackGate.refresh()
}
