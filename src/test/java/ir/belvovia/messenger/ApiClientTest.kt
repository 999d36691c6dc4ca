/*
 * Exercises ApiClient against the test server from ServerTest: plain and method-overridden
 * requests, refusals, cookie storage in shared preferences, upload and download, the two-step
 * email device login, and call signalling over two web sockets. Each test builds its own ApiClient
 * on the shared app context, so cookies one client stores are visible to the next, and the cookie
 * tests rely on that.
 */
package ir.belvovia.messenger

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.Cookie
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : ServerTest() {
    /**
     * Returns what the block threw; the !! fails the test if the block returned normally, so each
     * use also asserts that a failure happened.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()!!

    @Test fun getPostAndPatch() {
        val api = ApiClient(app)
        api.login(ana.phone, ana.password)
        val sent = api.request("/api/chats/${chat.id}/messages", JSONObject().put("text", "salam")).getJSONObject("message")
        // The method is given in lower case, so passing shows the client accepts "patch" and the
        // server still applies the edit.
        api.request("/api/chats/${chat.id}/messages/${sent.getLong("id")}", "patch", JSONObject().put("text", "salam!"))
        // Index 0 is the chat's only message, the one just sent, so it must show the edited text
        // and a non-empty editedAt stamp.
        val read = api.request("/api/chats/${chat.id}/messages").getJSONArray("messages").getJSONObject(0)
        assertEquals("salam!", read.getString("text"))
        assertTrue(read.getString("editedAt").isNotEmpty())
    }

    @Test fun errorsAndRefusals() {
        val api = ApiClient(app)
        // Without a login the server refuses, and the client raises the server's error text as the
        // exception message.
        assertEquals("ابتدا وارد شوید", failure { api.request("/api/chats") }.message)
        // A method the client does not support is rejected as IllegalArgumentException.
        assertTrue(failure { api.request("/api/chats", "TRACE") } is IllegalArgumentException)
        // The next assertion shows the trailing slash is dropped on assignment; with an http base,
        // request fails with IllegalStateException and connect with IllegalArgumentException.
        api.baseUrl = server.url.replace("https", "http") + "/"
        assertEquals(server.url.replace("https", "http"), api.baseUrl)
        assertTrue(failure { api.request("/api/chats") } is IllegalStateException)
        assertTrue(failure { api.connect(object : WebSocketListener() {}) } is IllegalArgumentException)
    }

    @Test fun cookiesOutliveTheClientAndExpiredOnesAreDropped() {
        signIn()
        val store = app.getSharedPreferences("", 0)
        val kept = store.getString("cookies_localhost", "")
        // Stored cookies sit one per line under cookies_localhost; this appends one that expired
        // at the epoch, which a fresh client must drop while keeping the session.
        store.edit().putString("cookies_localhost", "$kept\nstale=1; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/").commit()
        val api = ApiClient(app)
        assertEquals(1, api.request("/api/chats").getJSONArray("chats").length())
        // The client's cookie map is keyed by host, and only ept_session is left for localhost.
        assertEquals(listOf("ept_session"), (api.field("cookies") as Map<*, *>)["localhost"].let { it as List<*> }.map { (it as Cookie).name })
    }

    @Test fun importedWebCookiesAreSplit() {
        signIn()
        // Keeps the first name=value pair of the stored line and removes the stored copy, so the
        // client can authenticate only through the imported header.
        val session = app.getSharedPreferences("", 0).getString("cookies_localhost", "")!!.substringBefore(';')
        app.getSharedPreferences("", 0).edit().remove("cookies_localhost").commit()
        val api = ApiClient(app)
        // Two cookies separated by "; " must become two entries for the host, as the count below
        // checks.
        api.importWebCookies("theme=dark; $session")
        assertEquals(1, api.request("/api/chats").getJSONArray("chats").length())
        assertEquals(2, ((api.field("cookies") as Map<*, *>)["localhost"] as List<*>).size)
        // A new client merges an import with the stored session.
        assertEquals(1, ApiClient(app).apply { importWebCookies("a=1") }.request("/api/chats").getJSONArray("chats").length())
    }

    @Test fun uploadWithProgressThenDownload() {
        val api = ApiClient(app)
        api.login(ana.phone, ana.password)
        // 20,000 bytes, each the low byte of its index, under a name with a space so the name
        // round trip is checked.
        val file = File(app.cacheDir, "voice note.m4a").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
        var progress = 0L to 0L
        // The callback keeps only the last (sent, total) pair, which must report all 20,000 of
        // 20,000 bytes.
        val message = api.uploadFile("/api/chats/${chat.id}/files", file, "audio/mp4") { sent, total -> progress = sent to total }
            .getJSONObject("message")
        assertEquals(20_000L to 20_000L, progress)
        assertEquals("voice note.m4a", message.getString("fileName"))
        val copy = File(app.cacheDir, "copy")
        api.downloadFile("/api/chats/${chat.id}/messages/${message.getLong("id")}/file", copy)
        assertTrue(copy.readBytes().contentEquals(file.readBytes()))
    }

    @Test fun emailDeviceLogin() {
        val eve = server.addUser("+989120000003", "eve-pass", "Eve", emailVerification = true)
        server.addChat("Eve's notes", eve)
        val api = ApiClient(app)
        // For an email-verified user, login returns a deviceLogin whose id and proof must be sent
        // back with the emailed code.
        val login = api.login(eve.phone, eve.password).getJSONObject("deviceLogin")
        val id = login.getString("id")
        val proof = login.getString("proof")
        // A wrong code is refused with the server's message and does not use up the login, since
        // the right code still works next.
        assertEquals("کد نادرست است", failure { api.completeEmailDeviceLogin(id, proof, "000000") }.message)
        api.completeEmailDeviceLogin(id, proof, server.emailedCode(id)!!)
        assertEquals("Eve's notes", api.request("/api/chats").getJSONArray("chats").getJSONObject(0).getString("title"))
    }

    @Test fun signalsReachTheOtherMember() {
        val caller = ApiClient(app).apply { login(ana.phone, ana.password) }
        val callee = ApiClient(app).apply { login(bob.phone, bob.password) }
        val opened = LinkedBlockingQueue<Any>()
        val received = LinkedBlockingQueue<String>()
        fun listener() = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { opened.add(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        }
        val socket = caller.connect(listener())
        callee.connect(listener())
        // Waits up to ten seconds for each socket to open, so the offer is not sent before the
        // callee listens.
        repeat(2) { opened.poll(10, TimeUnit.SECONDS)!! }
        caller.postSignal(socket, "offer", chat.id, "call-1", JSONObject().put("video", true))
        // Both listeners share this queue; the first text it yields must be the offer with its
        // call id and data.
        val event = JSONObject(received.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("offer call-1 true", "${event.getString("type")} ${event.getString("callId")} ${event.getJSONObject("data").getBoolean("video")}")
        // The server also records the offer as a pending call.
        assertEquals(listOf("call-1"), server.pendingCallIds())
    }
}
