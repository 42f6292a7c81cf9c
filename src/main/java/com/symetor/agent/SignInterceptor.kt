/*
 * Signs each outgoing OkHttp request before it is sent. GET query parameters, or POST form and
 * multipart text fields, are gathered into a key-sorted map with a seconds timestamp, and the
 * request is rebuilt so its sent parameters match that map. The map and the stored token feed a
 * SHA-256 hash in the X-HASH-Data header, next to fixed client headers and an Authorization value
 * from the user store. Other methods and other body types pass through unchanged with an empty
 * map.
 */
package com.symetor.agent

import com.symetor.persist.UserStore
import com.symetor.rpc.ApiService
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import java.util.SortedMap

class SignInterceptor(
    private val tokenStore: TokenStore,
    private val userStore: UserStore
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token: String? = tokenStore.getToken()
        // Seconds since the epoch; the same value is both sent as the timestamp parameter and
        // hashed, so the two always agree.
        val ts = System.currentTimeMillis() / 1000L

        val method = request.method
        println("======body=====")
        val body = request.body
        println(body)
        val (newRequest, dataAsParam) = when (method) {
            "GET" -> handleGet(request, ts)
            "POST" -> handlePost(request, ts)
            else -> request to sortedMapOf<String, Any?>()
        }

        // With no token the header is sent empty instead of a hash, and a null Authorization state
        // is likewise sent as an empty string.
        val hashHeader = if (token == null) "" else computeHashHeaderValue(token, dataAsParam)
        val authorization = userStore.tokenState.value ?: ""

        return chain.proceed(
            newRequest.newBuilder()
                .header("User-Agent", "Android/OkHttp")
                .header("APP-ID", ApiConfig.APP_ID)
                .header("X-HASH-Data", hashHeader)
                .header("Authorization", authorization)
                .build()
        )
    }

    private fun handleGet(req: Request, ts: Long): Pair<Request, SortedMap<String, Any?>> {
        val url = req.url
        // Requests to the two log paths keep their URL as is and hash as an empty map, so they get
        // no timestamp parameter.
        if (url.encodedPath == ApiService.LogPath || url.encodedPath == ApiService.TrackLogPath)
            return req to sortedMapOf()
        else {
            val params = sortedMapOf<String, Any?>()
            // A repeated query name keeps only its last value, so ?a=1&a=2 is sent as a single
            // a=2.
            for (i in 0 until url.querySize) {
                params[url.queryParameterName(i)] = url.queryParameterValue(i)
            }
            // A timestamp parameter already in the URL is overwritten by ts.
            params["timestamp"] = ts

            val newUrlBuilder = url.newBuilder()
            // Every original parameter is removed so all are re-added in sorted order, e.g.
            // ?b=2&a=1 at ts 1700 becomes ?a=1&b=2&timestamp=1700.
            for (i in url.querySize - 1 downTo 0) {
                newUrlBuilder.removeAllQueryParameters(url.queryParameterName(i))
            }
            params.forEach { (k, v) -> newUrlBuilder.addQueryParameter(k, v?.toString() ?: "") }

            val newReq = req.newBuilder().url(newUrlBuilder.build()).build()
            return newReq to params
        }
    }

    private fun handlePost(req: Request, ts: Long): Pair<Request, SortedMap<String, Any?>> {
        val body = req.body
        if (body is MultipartBody) {
            val data = sortedMapOf<String, Any?>()
            val parts = mutableListOf<MultipartBody.Part>()
            for (part in body.parts) {
                val cd = part.headers?.get("Content-Disposition") ?: ""
                val name = cd.substringAfter("name=\"", "").substringBefore("\"")
                val ct = part.body.contentType()
                // A named part without a file name counts as text when it has no content type, type
                // "text" or subtype "plain"; the others, files included, are passed through untouched.
                if (name.isNotEmpty() && "filename=" !in cd && (ct == null || ct.type == "text" || ct.subtype == "plain")) {
                    val value = readAsString(part.body)
                    data[name] = value
                    parts += MultipartBody.Part.createFormData(name, value)
                } else {
                    parts += part
                }
            }
            data["timestamp"] = ts
            // Text fields come first in sorted key order, timestamp among them, then the non-text
            // parts in their original order; the condition in the loop below must stay the exact
            // negation of the one above so each part is included once.
            val newMultipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                data.forEach { (k, v) -> addFormDataPart(k, v?.toString() ?: "") }
                // 重新载入非文本部分
                for (p in body.parts) {
                    val cd = p.headers?.get("Content-Disposition") ?: ""
                    val name = cd.substringAfter("name=\"", "").substringBefore("\"")
                    val ct = p.body.contentType()
                    if (!(name.isNotEmpty() && "filename=" !in cd && (ct == null || ct.type == "text" || ct.subtype == "plain"))) {
                        addPart(p)
                    }
                }
            }.build()
            println("========newBody=======")
            println(newMultipart)
            return req.newBuilder().post(newMultipart).build() to data
        } else if (body is FormBody) {
            val data = sortedMapOf<String, Any?>()
            for (i in 0 until body.size) {
                data[body.name(i)] = body.value(i)
            }
            data["timestamp"] = ts

            val newForm = FormBody.Builder().apply {
                data.forEach { (k, v) -> add(k, v?.toString() ?: "") }
            }.build()
            println("========newForm=======")
            println(newForm)
            return req.newBuilder().post(newForm).build() to data
        } else {
            return req to sortedMapOf()
        }
    }

    private fun readAsString(body: RequestBody): String {
        val buffer = Buffer()
        // writeTo serialises the whole part into memory before it is read back.
        body.writeTo(buffer)
        // Values are sent and hashed as written, so "a+b" and "100%" stay as they are.
        return buffer.readUtf8()
    }

    /**
     * For {a=1, timestamp=1700} and token t this hashes "a=1&timestamp=1700&token=t"; an empty map
     * gives "&token=t".
     */
    private fun computeHashHeaderValue(token: String, sortedParams: SortedMap<String, Any?>): String {
        val sb = StringBuilder()
        // The map is sorted, so entries are joined in the same key order the parameters are sent
        // in.
        sortedParams.entries.forEachIndexed { idx, e ->
            if (idx > 0) sb.append("&")
            sb.append(e.key).append("=").append(e.value)
        }
        sb.append("&token=").append(token)
        return CryptoUtils.sha256Hex(sb.toString())
    }
}
