package ir.belvovia.messenger

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while io threads and the server work. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(10)
    }
}

fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** Hands EptMessagingService a message as FCM would, with the app in the background. */
fun deliver(vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(EptMessagingService::class.java).create().get()
    shadowOf(service.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
}

val Context.notifications: List<Notification> get() = shadowOf(getSystemService(NotificationManager::class.java)).allNotifications

/** Each test gets a fresh server stand-in with two users in one chat, and the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("ept", 0)
    lateinit var server: StubServer
    lateinit var ana: StubServer.User
    lateinit var bob: StubServer.User
    lateinit var chat: StubServer.Chat

    @Before fun startServer() {
        server = StubServer().start()
        ana = server.addUser("+989120000001", "ana-pass", "Ana")
        bob = server.addUser("+989120000002", "bob-pass", "Bob")
        chat = server.addChat("Ana and Bob", ana, bob)
        ApiClient(app).baseUrl = server.url
        // Answered, so that it does not hold off the permission requests under test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // FileProvider keeps its roots across tests, and each test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopServer() = server.stop()

    fun signIn(user: StubServer.User = ana) = ApiClient(app).login(user.phone, user.password)
}
