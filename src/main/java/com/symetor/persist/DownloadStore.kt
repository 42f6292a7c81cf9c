/*
 * Downloads single episodes into files under the app's downloads folder and keeps the list of
 * DownloadEntity records in a StateFlow that is saved through JsonPrefs. enqueue records a QUEUED
 * entry. An IO coroutine then asks ApiService for the play URL, streams the response into the file
 * and moves the entry through RUNNING to DONE, or to FAILED when any step throws. Every change
 * goes through save, which replaces the entry with the same key or puts a new one first.
 */
package com.symetor.persist

import android.content.Context
import com.symetor.agent.HiltRequestModule
import com.symetor.data.vmodel.Vod
import com.symetor.rpc.ApiService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import okhttp3.Request

/**
 * QUEUED when recorded, RUNNING from just before the media request, then DONE or FAILED; enqueue
 * starts again only an entry that is FAILED.
 */
enum class DownloadState { QUEUED, RUNNING, DONE, FAILED }

/**
 * One download record in the stored list; progress is a percentage raised in steps of at least 5
 * while running and set to 100 on DONE, and only DONE sets path.
 */
@Serializable
data class DownloadEntity(
    val vodId: String,
    val nid: Int,
    val vodName: String? = null,
    val vodPic: String? = null,
    val episodeName: String = "",
    val state: DownloadState = DownloadState.QUEUED,
    val progress: Int = 0,
    val path: String? = null,
) {
    /**
     * One entry per vod and episode, e.g. vodId "a1" and nid 3 give "a1-3"; save matches entries
     * on it and the file name is built from it.
     */
    val key: String get() = "$vodId-$nid"
}

/** Episode downloads into the app's storage; each one's state and progress are kept in local storage. */
@Singleton
class DownloadStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: JsonPrefs,
    private val api: ApiService,
) {
    /**
     * SupervisorJob keeps one failing download from cancelling the others on this scope; the IO
     * dispatcher suits the blocking network and disk work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on the first download only; media bytes are fetched with this client directly, not
     * through ApiService.
     */
    private val client by lazy { HiltRequestModule.okHttpClientBuilder().build() }

    // A download that was running when the app stopped did not finish.
    private val _items = MutableStateFlow(
        (prefs.get<List<DownloadEntity>>(KEY) ?: emptyList()).map {
            // QUEUED entries also become FAILED here, since no coroutine is left to run them, and
            // FAILED is the state enqueue accepts again.
            if (it.state == DownloadState.DONE) it else it.copy(state = DownloadState.FAILED)
        }
    )
    val items: StateFlow<List<DownloadEntity>> = _items.asStateFlow()

    /** Starts downloading episode [nid] of [vod] ([url] names the episode for playUrl); a done or running one is kept. */
    fun enqueue(vod: Vod, nid: Int, episodeName: String, url: String) {
        // Without a vodId no key can be formed, so nothing is recorded.
        val vodId = vod.vodId ?: return
        val entry = DownloadEntity(vodId, nid, vod.vodName, vod.vodPic, episodeName)
        val existing = _items.value.find { it.key == entry.key }
        // A QUEUED entry is ignored too; a FAILED one is replaced by a fresh entry with progress 0
        // and no path.
        if (existing != null && existing.state != DownloadState.FAILED) return
        // Saved and persisted before the coroutine starts, so the entry shows at once and a
        // repeated call finds it.
        save(entry)
        scope.launch {
            runCatching {
                // The url field is sent only when non-empty, e.g. vodId "a1", nid 3 and an empty
                // url give {vodId=a1, nid=3}.
                val body = mapOf("vodId" to vodId, "nid" to nid.toString()) + (if (url.isNotEmpty()) mapOf("url" to url) else emptyMap())
                // A response without data or url throws here and ends as FAILED through
                // runCatching.
                val media = api.getPlayUrl(body).data?.url ?: error("no play url")
                // The extension is taken after the media URL's last dot with any query cut off,
                // e.g. ".../ep.m3u8?t=1" gives "a1-3.m3u8"; a URL with no dot gives mp4.
                val file = File(File(context.filesDir, "downloads"), "${entry.key}.${media.substringAfterLast('.', "mp4").substringBefore('?')}")
                // Creates the downloads folder on first use; outputStream overwrites any earlier
                // file of the same name.
                file.parentFile?.mkdirs()
                save(entry.copy(state = DownloadState.RUNNING))
                client.newCall(Request.Builder().url(media).build()).execute().use { resp ->
                    check(resp.isSuccessful) { "HTTP ${resp.code}" }
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // until DONE.
                    val total = resp.body!!.contentLength()
                    resp.body!!.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            var shown = 0
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                val pct = if (total > 0) (done * 100 / total).toInt() else 0
                                // Publishes only after a rise of 5 points since the last publish,
                                // e.g. 3, 5, 9, 10 publish 5 and 10, which limits flow updates
                                // during the copy.
                                if (pct >= shown + 5) {
                                    shown = pct
                                    // persist = false: in-progress percentages reach the flow but
                                    // not prefs, so the stored record stays at the RUNNING saved
                                    // earlier.
                                    save(entry.copy(state = DownloadState.RUNNING, progress = pct), persist = false)
                                }
                            }
                        }
                    }
                }
                // Reached only after the whole body is copied and both streams are closed;
                // progress becomes 100 even when the length was unknown.
                save(entry.copy(state = DownloadState.DONE, progress = 100, path = file.absolutePath))
            }.onFailure { save(entry.copy(state = DownloadState.FAILED)) }
        }
    }

    /**
     * updateAndGet applies each change to the latest list, so concurrent downloads each see the
     * others' updates; the resulting whole list is what gets persisted.
     */
    private fun save(entry: DownloadEntity, persist: Boolean = true) {
        val list = _items.updateAndGet { list ->
            if (list.any { it.key == entry.key }) list.map { if (it.key == entry.key) entry else it } else listOf(entry) + list
        }
        if (persist) prefs.put(KEY, list)
    }

    private companion object {
        const val KEY = "download_items"
    }
}
