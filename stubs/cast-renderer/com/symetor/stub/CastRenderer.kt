// Stand-in for a UPnP AV renderer (a device on the network, not rebuilt here): it answers the SSDP
// search on a UDP port of this machine, serves its device description and takes the AVTransport
// SOAP calls, recording each action with its arguments. For the tests and the start command only.
package com.symetor.stub

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CastRenderer(private val name: String = "Stub Renderer") {
    /** Each AVTransport call received: the action and its arguments. */
    val calls = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val http = MockWebServer()
    private val udp = DatagramSocket(0, InetAddress.getLoopbackAddress())

    /** Starts it; returns the search address (host:port) that CastManager.searchAddress takes. */
    fun start(): String {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/description.xml" -> MockResponse().setBody(description())
                "/AVTransport/control" -> control(request)
                else -> MockResponse().setResponseCode(404)
            }
        }
        http.start(InetAddress.getLoopbackAddress(), 0)
        Thread {
            val buf = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { udp.receive(packet) }.onFailure { return@Thread }
                if (!String(packet.data, 0, packet.length).startsWith("M-SEARCH")) continue
                val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                    "LOCATION: ${http.url("/description.xml")}\r\nUSN: uuid:stub-renderer\r\n\r\n"
                udp.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        return "127.0.0.1:${udp.localPort}"
    }

    fun stop() {
        udp.close()
        http.shutdown()
    }

    private fun description() = """<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><device>
        <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>$name</friendlyName>
        <UDN>uuid:stub-renderer</UDN><serviceList><service>
        <serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
        <controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>"""

    private fun control(request: RecordedRequest): MockResponse {
        val action = request.getHeader("SOAPACTION")?.substringAfter('#')?.trim('"') ?: return MockResponse().setResponseCode(400)
        val body = request.body.readUtf8()
        val inner = Regex("(?s)<u:$action[^>]*>(.*)</u:$action>").find(body)?.groupValues?.get(1).orEmpty()
        val args = Regex("(?s)<(\\w+)>(.*?)</\\1>").findAll(inner).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        calls += action to args
        return MockResponse().setBody("""<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>""" +
            """<u:${action}Response xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"/></s:Body></s:Envelope>""")
    }

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
}
