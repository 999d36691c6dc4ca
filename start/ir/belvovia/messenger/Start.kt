/*
 * Runs StartScreens through JUnit so that Robolectric supplies Android, seeds the stub server with
 * two users, a shared chat holding one message and a one-member chat, and prints MainActivity's
 * view tree in web mode and then, after signing in, in native mode.
 */
package ir.belvovia.messenger

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Starts the app on its host, Robolectric, against the server stand-in on localhost, and prints
 * what MainActivity's screen shows, once in web mode and once in native mode.
 */
fun main() {
    // A RobolectricTestRunner class has to run under JUnit. Each failure's stack trace is printed,
    // and the process exits with 1 if anything failed.
    val result = JUnitCore.runClasses(StartScreens::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartScreens {
    /**
     * Builds an indented tree, two spaces per depth, recursing into ViewGroup children. A TextView
     * with empty text shows its hint instead, and a WebView line shows its last loaded URL and
     * whether EPTAndroid is registered.
     */
    private fun View.describe(depth: Int = 0): String {
        val own = when (this) {
            is WebView -> "WebView ${shadowOf(this).lastLoadedUrl} (JavaScript interface EPTAndroid: ${shadowOf(this).getJavascriptInterface("EPTAndroid") != null})"
            is TextView -> "${javaClass.simpleName} \"${text.ifEmpty { hint ?: "" }}\""
            else -> javaClass.simpleName
        }
        // A view that is not a ViewGroup contributes no child lines.
        val children = (this as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it).describe(depth + 1) } }.orEmpty()
        return (listOf("  ".repeat(depth) + own) + children).joinToString("\n")
    }

    /**
     * In web mode the do-while loop runs once. In native mode it idles the main looper every 50
     * ms, for up to 10 s, while the tree still contains the given Persian text.
     */
    private fun show(mode: String) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (mode == "native" && System.currentTimeMillis() < end &&
            activity.findViewById<View>(android.R.id.content).describe().contains("بارگذاری"))
        println("== MainActivity, $mode mode ==")
        println(activity.findViewById<View>(android.R.id.content).describe())
    }

    @Test fun screens() {
        val app = RuntimeEnvironment.getApplication()
        val server = StubServer().start()
        val ana = server.addUser("+989120000001", "ana-pass", "Ana")
        val bob = server.addUser("+989120000002", "bob-pass", "Bob")
        val chat = server.addChat("Ana and Bob", ana, bob)
        server.addMessage(chat, bob, "سلام!")
        server.addChat("Ana's notes", ana)
        val api = ApiClient(app)
        api.baseUrl = server.url
        println("Server stand-in on ${server.url}")
        show("web")
        // The sign-in happens and ui_mode is written with commit(), which stores it synchronously,
        // before the second activity is built.
        api.login(ana.phone, ana.password)
        app.getSharedPreferences("ept", 0).edit().putString("ui_mode", "native").commit()
        show("native")
        server.stop()
    }
}
