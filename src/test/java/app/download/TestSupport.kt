package app.download

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import co.jones.szlui.R
import com.sun.net.httpserver.HttpServer
import k7.AppDataManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signing.SigningServer
import java.net.InetSocketAddress

/** Runs the main looper until done() holds, for at most millis. */
fun idleUntil(millis: Long = 10_000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // idle() runs what is already posted; the sleep lets background threads post more before
        // the next pass.
        Thread.sleep(10)
    }
    // One last pass runs tasks posted as time ran out or as done() turned true.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A local HTTP server that serves body under /files/ and 404 elsewhere. */
fun serveFiles(body: ByteArray): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path.startsWith("/files/")
            // -1 sends the 404 with no body; a 200 promises exactly body.size bytes.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

/** Starts the signing server stand-in and points the app's api_base_url setting at it. */
fun startSigningServer(): HttpServer = SigningServer.start(0).also {
    // commit() writes synchronously, so the URL is stored before the app reads it; port 0 gave a
    // free port.
    RuntimeEnvironment.getApplication().getSharedPreferences(AppDataManager.PREFERENCES, 0).edit()
        .putString(AppDataManager.API_BASE_URL, "http://localhost:${it.address.port}/").commit()
}

/** Starts the manifest's launcher Activity as Android would, with the extras given. */
fun launchApp(extras: Intent.() -> Unit): Activity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(activity, intent).setup().get()
}

/** The rows of the downloads list. */
fun Activity.rows(): List<String> {
    // A list with no adapter yet reads as no rows.
    val adapter = requireViewById<ListView>(R.id.downloads).adapter ?: return emptyList()
    return (0 until adapter.count).map { adapter.getItem(it).toString() }
}
