/*
 * Wraps one OkHttp client for a single HTTPS server whose root URL lives in shared preferences,
 * offering JSON calls, file upload with progress, file download, a device-login poll and a
 * WebSocket for call signaling. Cookies are kept per host in an in-memory map mirrored to
 * preferences. Responses and importWebCookies fill that map, and the client's cookie jar reads it
 * for requests. Every HTTP method builds its URL through endpoint, rejects non-https roots and
 * runs the call synchronously on the caller's thread. A failed status becomes an
 * IllegalStateException carrying the server's error text when the body has one.
 */
package ir.belvovia.messenger

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject

class ApiClient(context: Context) {
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)
    /**
     * Maps each host to its current cookies. A present entry, even an empty one, wins over
     * preferences, so preferences are read only on a host's first load.
     */
    private val cookies = mutableMapOf<String, List<Cookie>>()
    private val client = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            // Dispatcher threads and importWebCookies share the map under its lock.
            override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) = synchronized(cookies) {
                // New cookies replace stored ones of the same name: stored a and b plus received
                // b' and c give a, b' and c.
                val merged = cookies[url.host].orEmpty()
                    .filterNot { old -> values.any { it.name == old.name } } + values
                // Expired cookies are dropped before caching and persisting, and each remaining
                // cookie is saved as one Cookie.toString() line.
                val active = merged.filter { it.expiresAt >= System.currentTimeMillis() }
                cookies[url.host] = active
                prefs.edit().putString("cookies_${url.host}", active.joinToString("\n") { it.toString() }).apply()
            }
            override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
                // On a cache miss, stored lines are re-parsed against the request URL. Blank or
                // unparseable lines are skipped, expired cookies are dropped, and the result is
                // cached.
                cookies[url.host] ?: prefs.getString("cookies_${url.host}", "").orEmpty()
                    .lines().mapNotNull { if (it.isBlank()) null else Cookie.parse(url, it) }
                    .filter { it.expiresAt >= System.currentTimeMillis() }
                    .also { cookies[url.host] = it }
            }
        })
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    var baseUrl: String
        get() = prefs.getString("base", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString("base", value.trim().trimEnd('/')).apply()

    /**
     * Takes a browser-style header such as a=1; b; =x, where only a=1 survives. Pieces without '='
     * or a name are skipped, and cookies the builder rejects are dropped.
     */
    fun importWebCookies(cookieHeader: String) {
        val url = baseUrl.toHttpUrlOrNull() ?: error("نشانی سرور معتبر نیست")
        val imported = cookieHeader.split(';').mapNotNull { rawCookie ->
            val trimmed = rawCookie.trim()
            val separator = trimmed.indexOf('=')
            if (separator <= 0) return@mapNotNull null
            val name = trimmed.substring(0, separator).trim()
            val value = trimmed.substring(separator + 1).trim()
            if (name.isEmpty()) return@mapNotNull null
            runCatching {
                // Imported cookies are host-only for the base host, use path / and are secure.
                // They set no expiry, so they pass the expiry filter.
                Cookie.Builder().name(name).value(value).hostOnlyDomain(url.host).path("/")
                    .secure().build()
            }.getOrNull()
        }
        synchronized(cookies) {
            // Calling the jar while holding the lock works because JVM monitors are reentrant.
            // Loading first lets persisted cookies merge with the imported ones instead of being
            // lost.
            val merged = client.cookieJar.loadForRequest(url)
                .filterNot { old -> imported.any { it.name == old.name } } + imported
            val active = merged.filter { it.expiresAt >= System.currentTimeMillis() }
            cookies[url.host] = active
            prefs.edit().putString("cookies_${url.host}", active.joinToString("\n") { it.toString() }).apply()
        }
    }

    fun request(path: String, body: JSONObject? = null): JSONObject =
        request(path, if (body == null) "GET" else "POST", body)

    fun request(path: String, method: String, body: JSONObject? = null): JSONObject {
        val root = baseUrl
        check(root.startsWith("https://")) { "نشانی سرور HTTPS را وارد کنید" }
        val normalized = method.uppercase()
        require(normalized in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) { "روش درخواست پشتیبانی نمی‌شود" }
        // POST, PUT and PATCH without a body send {}, and DELETE without one sends nothing. GET
        // never carries a body, even when one is passed.
        val payload = body?.toString() ?: if (normalized in setOf("POST", "PUT", "PATCH")) "{}" else null
        val requestBody = payload?.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(endpoint(root, path))
            .header("Accept", "application/json")
            .method(normalized, if (normalized == "GET") null else requestBody).build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) error(json.optString("error", "خطای سرور (${response.code})"))
            return json
        }
    }

    fun uploadFile(
        path: String,
        file: File,
        mimeType: String,
        onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    ): JSONObject {
        val root = baseUrl
        check(root.startsWith("https://")) { "نشانی سرور HTTPS را وارد کنید" }
        require(file.isFile) { "فایل برای ارسال پیدا نشد" }
        val declaredType = mimeType.ifBlank { "application/octet-stream" }.toMediaType()
        val fileBody = file.asRequestBody(declaredType)
        // Wraps the file body so every write reports bytes sent so far against the total length.
        val progressBody = object : RequestBody() {
            override fun contentType() = declaredType
            override fun contentLength() = fileBody.contentLength()
            // sent is local to writeTo, so if OkHttp writes the body again, progress restarts from
            // zero.
            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var sent = 0L
                val progressSink = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        sent += byteCount
                        onProgress(sent, total)
                    }
                }.buffer()
                fileBody.writeTo(progressSink)
                // Flushing pushes the last buffered bytes through the counting sink, so the final
                // callback reports sent equal to total.
                progressSink.flush()
            }
        }
        // Form encoding turns spaces into '+' while a literal '+' is already %2B, so my file+1.png
        // becomes my%20file%2B1.png.
        val encodedName = URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
        val request = Request.Builder().url(endpoint(root, path))
            .header("Accept", "application/json")
            .header("X-File-Name", encodedName)
            .post(progressBody)
            .build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) error(json.optString("error", "ارسال فایل ناموفق بود (${response.code})"))
            return json
        }
    }

    fun downloadFile(path: String, destination: File) {
        val root = baseUrl
        check(root.startsWith("https://")) { "نشانی سرور HTTPS را وارد کنید" }
        val request = Request.Builder().url(endpoint(root, path))
            .header("Accept", "*/*")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val failure = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                error(failure.optString("error", "دریافت فایل ناموفق بود (${response.code})"))
            }
            val body = response.body ?: error("پاسخ فایل خالی است")
            // Missing parent directories are created, and an existing destination file is
            // overwritten.
            destination.parentFile?.mkdirs()
            body.byteStream().use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
        }
    }

    private fun endpoint(root: String, path: String) =
        root.trimEnd('/') + "/" + path.trimStart('/')

    fun login(phone: String, password: String, country: String = ""): JSONObject = request(
        "/api/login",
        JSONObject().put("phone", phone).put("password", password).put("country", country).put("deviceName", "EPT Android"),
    )

    fun completeEmailDeviceLogin(id: String, proof: String, code: String) {
        request("/api/device-login/$id/email", JSONObject().put("proof", proof).put("code", code))
        // Polls the status up to 15 times, one second apart. Any failing call throws at once, and
        // if no reply reports authenticated, the method ends in an error.
        repeat(15) {
            if (request("/api/device-login/$id/status", JSONObject().put("proof", proof)).optBoolean("authenticated")) return
            Thread.sleep(1000)
        }
        error("ورود دستگاه هنوز تأیید نشده است")
    }

    fun connect(listener: WebSocketListener): WebSocket {
        val scheme = baseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        require(scheme.startsWith("wss://")) { "برای تماس، سرور باید HTTPS داشته باشد" }
        return client.newWebSocket(Request.Builder().url("$scheme/socket").build(), listener)
    }

    fun postSignal(ws: WebSocket, type: String, chatId: String, callId: String, data: JSONObject? = null) {
        val payload = JSONObject().put("type", type).put("chatId", chatId).put("callId", callId)
        if (data != null) payload.put("data", data)
        // send returns false when OkHttp cannot enqueue the frame, for example on a closing or
        // closed socket, and check turns that into an IllegalStateException.
        check(ws.send(payload.toString())) { "ارتباط تماس با سرور قطع است" }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://beta.messenger.example"
    }
}
