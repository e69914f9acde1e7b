package site.movi47.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.junit.rules.ExternalResource
import site.movi47.app.data.Net

/**
 * Runs the stand-in backend (`node stubs/server.js`, from the project root) on a free port for the
 * tests of a class, and points the app at it through the [Net.API_BASE_PROPERTY] system property,
 * which also reaches code loaded by Robolectric's own class loader.
 */
class StubServer(private val env: Map<String, String> = emptyMap()) : ExternalResource() {
    private var process: Process? = null
    private var base: String? = null
    private val lines = CopyOnWriteArrayList<String>()

    /** The server's base URL, with a trailing slash. */
    val baseUrl: String get() = base ?: error("StubServer is not running")

    override fun before() {
        val pb = ProcessBuilder("node", "stubs/server.js")
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
        pb.environment()["PORT"] = "0"
        pb.environment().putAll(env)
        val p = pb.start()
        process = p
        val ready = CompletableFuture<String>()
        Thread({
            p.inputStream.bufferedReader().useLines { seq ->
                for (line in seq) {
                    lines.add(line)
                    if (line.startsWith("listening on ")) ready.complete(line.removePrefix("listening on ").trim())
                }
            }
            ready.completeExceptionally(IllegalStateException("stub server exited before listening"))
        }, "stub-server-out").apply { isDaemon = true }.start()
        val url = try {
            ready.get(15, TimeUnit.SECONDS)
        } catch (e: Exception) {
            after()
            val why = if (e is TimeoutException) "no 'listening on' line within 15 s" else (e.cause?.message ?: e.toString())
            throw AssertionError("stub server failed to start: $why; output:\n${lines.joinToString("\n")}", e)
        }
        base = if (url.endsWith("/")) url else "$url/"
        System.setProperty(Net.API_BASE_PROPERTY, baseUrl)
    }

    override fun after() {
        System.clearProperty(Net.API_BASE_PROPERTY)
        process?.let { p ->
            p.destroy()
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly()
        }
        process = null
        base = null
    }

    /** Every line the server printed so far. */
    fun logLines(): List<String> = lines.toList()

    /** Waits up to 5 s for a logged `<kind> <email> <code>` line (kind "otp" or "reset") and returns the latest code. */
    fun code(kind: String, email: String): String {
        val re = Regex("^${Regex.escape(kind)} ${Regex.escape(email.trim().lowercase())} (\\S+)$")
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            lines.reversed().firstNotNullOfOrNull { re.find(it) }?.let { return it.groupValues[1] }
            if (System.currentTimeMillis() > deadline) throw AssertionError("no '$kind $email <code>' line logged within 5 s")
            Thread.sleep(50)
        }
    }

    /** A plain GET on [baseUrl] + [path] (e.g. "api/analytics/counts"), returning the body whatever the status. */
    fun getJson(path: String): String {
        val conn = URL(baseUrl + path.removePrefix("/")).openConnection() as HttpURLConnection
        return try {
            conn.setRequestProperty("Accept", "application/json")
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            conn.disconnect()
        }
    }
}
