// Stand-in for the app's server, which can't be had: a small working HTTPS and WebSocket server on
// localhost, built on okhttp's MockWebServer. It keeps users, sessions, chats, messages, files,
// pending calls and push tokens in memory and answers only the routes the app calls.
package stubserver

import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer : Dispatcher() {
    class User(val id: Long, val phone: String, val password: String, val name: String, val emailVerification: Boolean) {
        @Volatile var pushToken: String? = null
    }

    class Chat(val id: String, val title: String, val members: List<User>)

    private class Message(val id: Long, val chat: Chat, val sender: User, var text: String?, val fileName: String? = null, val mime: String? = null) {
        val createdAt = Instant.now().toString()
        var editedAt: String? = null
        fun json() = JSONObject().put("id", id).put("chatId", chat.id).put("senderId", sender.id).put("senderName", sender.name)
            .put("text", text ?: JSONObject.NULL).put("fileName", fileName ?: JSONObject.NULL).put("mime", mime ?: JSONObject.NULL).put("hasFile", fileName != null)
            .put("editedAt", editedAt ?: JSONObject.NULL).put("createdAt", createdAt).put("replyTo", JSONObject.NULL).put("reactions", JSONArray())
    }

    private class DeviceLogin(val user: User, val proof: String, val code: String) {
        var confirmed = false
    }

    private class PendingCall(val callId: String, val chat: Chat, val caller: User, val data: JSONObject) {
        val signals = JSONArray()
    }

    private val random = SecureRandom()
    private val users = ArrayList<User>()
    private val sessions = HashMap<String, User>()
    private val chats = LinkedHashMap<String, Chat>()
    private val messages = ArrayList<Message>()
    private val files = HashMap<Long, ByteArray>()
    private val deviceLogins = HashMap<String, DeviceLogin>()
    private val pendingCalls = LinkedHashMap<String, PendingCall>()
    private val sockets = ArrayList<Pair<User, WebSocket>>()
    /** What GET /api/config hands out as iceServers. */
    val iceServers = JSONArray()
    private val server = MockWebServer()

    val url: String get() = "https://localhost:${server.port}"

    @Synchronized fun addUser(phone: String, password: String, name: String, emailVerification: Boolean = false) =
        User(users.size + 1L, phone, password, name, emailVerification).also { users.add(it) }

    @Synchronized fun addChat(title: String, vararg members: User) =
        Chat("c${chats.size + 1}", title, members.toList()).also { chats[it.id] = it }

    @Synchronized fun addMessage(chat: Chat, sender: User, text: String?, fileName: String? = null, mime: String? = null, bytes: ByteArray? = null) =
        store(chat, sender, text, fileName, mime, bytes).id

    private fun store(chat: Chat, sender: User, text: String?, fileName: String? = null, mime: String? = null, bytes: ByteArray? = null): Message {
        val message = Message(messages.size + 1L, chat, sender, text, fileName, mime)
        messages.add(message)
        if (bytes != null) files[message.id] = bytes
        return message
    }

    @Synchronized fun messageText(id: Long) = messages.firstOrNull { it.id == id }?.text

    @Synchronized fun messagesOf(chat: Chat) = messages.filter { it.chat == chat }.map { it.json() }

    /** Reads the code that a device login "emailed" to its user. */
    @Synchronized fun emailedCode(loginId: String) = deviceLogins[loginId]?.code

    @Synchronized fun pendingCallIds() = pendingCalls.keys.toList()

    fun start(): StubServer {
        server.dispatcher = this
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start()
        return this
    }

    fun stop() = server.shutdown()

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun ok(body: JSONObject) = json(200, body)
    private fun fail(code: Int, message: String) = json(code, JSONObject().put("error", message))
    private fun token() = UUID.randomUUID().toString()

    private fun withSession(response: MockResponse, user: User): MockResponse {
        val session = token()
        sessions[session] = user
        return response.addHeader("Set-Cookie", "ept_session=$session; Path=/; Secure; HttpOnly")
    }

    private fun userOf(request: RecordedRequest): User? = request.getHeader("Cookie").orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("ept_session=") }?.let { sessions[it.removePrefix("ept_session=")] }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val method = request.method.orEmpty()
        val bytes = request.body.readByteArray()
        synchronized(this) {
            val body = runCatching { JSONObject(String(bytes)) }.getOrDefault(JSONObject())
            when {
                method == "POST" && path == "/api/login" -> {
                    val user = users.firstOrNull { it.phone == body.optString("phone") && it.password == body.optString("password") }
                        ?: return fail(401, "شماره یا رمز عبور نادرست است")
                    if (!user.emailVerification) return withSession(ok(JSONObject().put("user", JSONObject().put("id", user.id).put("name", user.name))), user)
                    val id = token()
                    val login = DeviceLogin(user, token(), (100000 + random.nextInt(900000)).toString())
                    deviceLogins[id] = login
                    println("stub server: emailed device login code ${login.code} to user ${user.phone}")
                    return ok(JSONObject().put("deviceLogin", JSONObject().put("id", id).put("proof", login.proof)))
                }
                path.startsWith("/api/device-login/") -> {
                    val parts = path.split('/')
                    val login = deviceLogins[parts.getOrNull(3)]?.takeIf { it.proof == body.optString("proof") }
                        ?: return fail(404, "ورود دستگاه پیدا نشد")
                    return when (parts.getOrNull(4)) {
                        "email" -> if (body.optString("code") != login.code) fail(400, "کد نادرست است")
                            else { login.confirmed = true; ok(JSONObject().put("ok", true)) }
                        "status" -> if (login.confirmed) withSession(ok(JSONObject().put("authenticated", true)), login.user)
                            else ok(JSONObject().put("authenticated", false))
                        else -> fail(404, "پیدا نشد")
                    }
                }
            }
            val user = userOf(request) ?: return fail(401, "ابتدا وارد شوید")
            if (path == "/socket") return MockResponse().withWebSocketUpgrade(SocketListener(user))
            if (method == "GET" && path == "/api/config") return ok(JSONObject().put("iceServers", iceServers))
            if (method == "POST" && path == "/api/push/android") {
                user.pushToken = body.optString("token")
                return ok(JSONObject().put("ok", true))
            }
            if (method == "GET" && path == "/api/chats") {
                val list = chats.values.filter { user in it.members }.map { chat ->
                    val last = messages.lastOrNull { it.chat == chat }
                    JSONObject().put("id", chat.id).put("title", chat.title).put("lastText", last?.text ?: last?.fileName ?: JSONObject.NULL)
                }
                return ok(JSONObject().put("chats", JSONArray(list)))
            }
            if (method == "GET" && path == "/api/calls/pending") {
                val list = pendingCalls.values.filter { user in it.chat.members && it.caller != user }.map {
                    JSONObject().put("callId", it.callId).put("chatId", it.chat.id).put("data", it.data).put("signals", it.signals)
                }
                return ok(JSONObject().put("calls", JSONArray(list)))
            }
            val match = Regex("/api/chats/([^/]+)/(messages|files)(?:/(\\d+))?(/file)?").matchEntire(path) ?: return fail(404, "پیدا نشد")
            val chat = chats[match.groupValues[1]]?.takeIf { user in it.members } ?: return fail(404, "گفتگو پیدا نشد")
            val messageId = match.groupValues[3].toLongOrNull()
            val message = messageId?.let { id -> messages.firstOrNull { it.id == id && it.chat == chat } ?: return fail(404, "پیام پیدا نشد") }
            return when {
                match.groupValues[2] == "files" && method == "POST" -> {
                    val name = URLDecoder.decode(request.getHeader("X-File-Name") ?: "file", "UTF-8")
                    ok(JSONObject().put("message", store(chat, user, null, name, request.getHeader("Content-Type") ?: "application/octet-stream", bytes).json()))
                }
                message != null && match.groupValues[4] == "/file" && method == "GET" -> {
                    val data = files[message.id] ?: return fail(404, "فایل پیدا نشد")
                    MockResponse().setHeader("Content-Type", message.mime ?: "application/octet-stream").setBody(Buffer().write(data))
                }
                message != null && method == "PATCH" -> {
                    if (message.sender != user) return fail(403, "فقط فرستنده می‌تواند پیام را ویرایش کند")
                    message.text = body.optString("text")
                    message.editedAt = Instant.now().toString()
                    ok(JSONObject().put("message", message.json()))
                }
                message == null && method == "GET" -> ok(JSONObject().put("messages", JSONArray(messagesOf(chat))))
                message == null && method == "POST" -> ok(JSONObject().put("message", store(chat, user, body.optString("text")).json()))
                else -> fail(405, "روش پشتیبانی نمی‌شود")
            }
        }
    }

    /**
     * One signed-in user's socket: each call signal goes to the other members of its chat, and
     * offers stay pending until an answer, reject or hangup ends them.
     */
    private inner class SocketListener(private val user: User) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StubServer) { sockets.add(user to webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            val targets = synchronized(this@StubServer) {
                val chat = chats[event.optString("chatId")]?.takeIf { user in it.members } ?: return
                val callId = event.optString("callId")
                val data = event.optJSONObject("data") ?: JSONObject()
                when (event.optString("type")) {
                    "offer" -> pendingCalls[callId] = PendingCall(callId, chat, user, data)
                    "ice" -> pendingCalls[callId]?.signals?.put(JSONObject().put("data", data))
                    "answer", "reject", "hangup" -> pendingCalls.remove(callId)
                }
                sockets.filter { it.first != user && it.first in chat.members }.map { it.second }
            }
            targets.forEach { it.send(text) }
        }

        private fun forget(webSocket: WebSocket) = synchronized(this@StubServer) { sockets.removeAll { it.second == webSocket } }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            forget(webSocket)
        }
    }

    companion object {
        /**
         * One certificate for localhost for the whole JVM, kept in a system property so that every
         * class loader (Robolectric has one per sandbox) serves the same one; the JVM trusts it
         * through a trust store set when it is first made.
         */
        val certificate: HeldCertificate by lazy {
            System.getProperty("stubserver.pem")?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().also { held ->
                    val store = KeyStore.getInstance("PKCS12")
                    store.load(null, null)
                    store.setCertificateEntry("stub-server", held.certificate)
                    val file = File.createTempFile("stub-server-trust", ".p12").apply { deleteOnExit() }
                    file.outputStream().use { store.store(it, "changeit".toCharArray()) }
                    System.setProperty("javax.net.ssl.trustStore", file.path)
                    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                    System.setProperty("stubserver.pem", held.certificatePem() + held.privateKeyPkcs8Pem())
                }
        }
    }
}
