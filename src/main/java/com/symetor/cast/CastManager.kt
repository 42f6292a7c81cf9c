/*
 * Casts to UPnP renderers. search multicasts an SSDP M-SEARCH, fetches each responder's
 * description and publishes the ones offering AVTransport in devices. select stores the chosen id
 * in castState. cast then POSTs SetAVTransportURI, Play and, when needed, Seek to that device's
 * control URL. cast and stop look the target up in the current device list, so a device dropped by
 * a later search is no longer reached.
 */
package com.symetor.cast

import com.symetor.agent.HiltRequestModule
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A UPnP AV renderer found by the SSDP search; [controlUrl] is its AVTransport control URL. */
data class CastDevice(val id: String, val name: String, val controlUrl: String)

/**
 * connecting is true only while cast runs its SOAP calls; lastUrl keeps the last url a cast
 * started successfully, and neither a failed cast nor stop clears it.
 */
data class CastState(
    val targetId: String? = null,
    val casting: Boolean = false,
    val connecting: Boolean = false,
    val lastUrl: String? = null,
)

/** Casting to UPnP AV renderers: SSDP search, then AVTransport SOAP calls over plain HTTP. */
@Singleton
class CastManager @Inject constructor() {
    companion object {
        /** Where the SSDP search is sent (host:port); the standard multicast address by default. */
        var searchAddress = "239.255.255.250:1900"
        /**
         * Matched against serviceType in descriptions, and used as the SOAP action namespace and
         * the SOAPACTION prefix.
         */
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    }

    /**
     * Timeouts shorter than the shared 20-second ones, so a silent renderer fails a call quickly.
     */
    private val client = HiltRequestModule.okHttpClientBuilder()
        .connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    private val _castState = MutableStateFlow(CastState())
    val castState: StateFlow<CastState> = _castState.asStateFlow()
    private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
    val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()

    /** Sends one M-SEARCH for media renderers and keeps every renderer that answers within the wait. */
    suspend fun search(waitMs: Int = 1500) = withContext(Dispatchers.IO) {
        // searchAddress must be host:port; a missing or non-numeric port throws here.
        val (host, port) = searchAddress.split(":").let { it[0] to it[1].toInt() }
        val msg = "M-SEARCH * HTTP/1.1\r\nHOST: $searchAddress\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        val found = LinkedHashMap<String, CastDevice>()
        DatagramSocket().use { socket ->
            socket.soTimeout = waitMs
            socket.send(DatagramPacket(msg.toByteArray(), msg.length, InetSocketAddress(host, port)))
            val buf = ByteArray(2048)
            // The loop stops once this deadline passes or a single receive waits waitMs without a
            // reply.
            val end = System.currentTimeMillis() + waitMs
            while (System.currentTimeMillis() < end) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: SocketTimeoutException) { break }
                // Only the LOCATION header is read, case-insensitively; replies without it are
                // skipped.
                val location = Regex("(?im)^LOCATION:\\s*(\\S+)").find(String(packet.data, 0, packet.length))
                    ?.groupValues?.get(1) ?: continue
                // A device whose description fails or lacks AVTransport is left out; keying by id
                // keeps one entry for a device that answers twice.
                runCatching { describe(location) }.getOrNull()?.let { found[it.id] = it }
            }
        }
        // Replaces the list, so devices not heard in this search disappear.
        _devices.value = found.values.toList()
    }

    private fun describe(location: String): CastDevice? {
        val xml = client.newCall(Request.Builder().url(location).build()).execute().use { it.body?.string() } ?: return null
        fun tag(src: String, name: String) = Regex("<$name>\\s*([^<]*?)\\s*</$name>").find(src)?.groupValues?.get(1)
        val service = Regex("(?s)<service>(.*?)</service>").findAll(xml).map { it.groupValues[1] }
            .firstOrNull { tag(it, "serviceType") == AV_TRANSPORT } ?: return null
        val control = tag(service, "controlURL") ?: return null
        // controlURL is resolved against URLBase when given, else against the description's URL,
        // so a relative /ctrl keeps that base's scheme, host and port.
        val base = tag(xml, "URLBase") ?: location
        // Without a UDN, the description URL serves as the id.
        val id = tag(xml, "UDN") ?: location
        return CastDevice(id, tag(xml, "friendlyName") ?: id, base.toHttpUrl().resolve(control).toString())
    }

    fun select(device: CastDevice) = _castState.update { it.copy(targetId = device.id) }

    /** Sends [url] to the chosen renderer and starts it at [positionMs]; false when that fails. */
    suspend fun cast(url: String, title: String, positionMs: Long): Boolean {
        // Without a selected target in the current device list, nothing is sent and no state
        // changes.
        val device = _devices.value.firstOrNull { it.id == _castState.value.targetId } ?: return false
        _castState.update { it.copy(connecting = true) }
        val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(title)}</dc:title></item></DIDL-Lite>"
        // Short-circuits: Play is sent only after SetAVTransportURI succeeds, and Seek only after
        // Play; Seek is skipped when positionMs is zero or less.
        val ok = soap(device, "SetAVTransportURI", "<CurrentURI>${esc(url)}</CurrentURI><CurrentURIMetaData>${esc(meta)}</CurrentURIMetaData>") &&
            soap(device, "Play", "<Speed>1</Speed>") &&
            (positionMs <= 0 || soap(device, "Seek", "<Unit>REL_TIME</Unit><Target>${hms(positionMs)}</Target>"))
        _castState.update { it.copy(connecting = false, casting = ok, lastUrl = if (ok) url else it.lastUrl) }
        return ok
    }

    /** Stops the renderer and lets the target go, so the player does not cast again on its own. */
    suspend fun stop() {
        // The Stop result is ignored; the target is cleared whether or not the device is still
        // listed or answered.
        _devices.value.firstOrNull { it.id == _castState.value.targetId }?.let { soap(it, "Stop", "") }
        _castState.update { it.copy(casting = false, targetId = null) }
    }

    /**
     * Every action targets InstanceID 0; an exception or a non-2xx status yields false.
     */
    private suspend fun soap(device: CastDevice, action: String, args: String): Boolean = withContext(Dispatchers.IO) {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$AV_TRANSPORT\">" +
            "<InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder().url(device.controlUrl)
            .header("SOAPACTION", "\"$AV_TRANSPORT#$action\"")
            .post(body.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType())).build()
        runCatching { client.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    /**
     * & is replaced first, so the entities added afterwards are not escaped twice.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Whole seconds only; for example, 3725500 ms gives 01:02:05.
     */
    private fun hms(ms: Long): String = (ms / 1000).let { "%02d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }
}
