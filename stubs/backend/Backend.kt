/*
 * Plain stand-in for the app's server: okhttp's MockWebServer answering TLS on port 443 of this
 * machine (127.0.0.1, or -Dbackend.ip) for every placeholder host the app calls. The build maps those
 * hosts to it (the test JVM's -Djdk.net.hosts.file) and makes the JVM trust its certificate
 * (-Djavax.net.ssl.trustStore, the keystore tools/build.py makes with keytool). A test or the start
 * command states what each method + path answers; every request is recorded.
 */
package backend

import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object Backend {
    private val routes = java.util.concurrent.ConcurrentHashMap<String, MockResponse>()
    private val recorded = CopyOnWriteArrayList<RecordedRequest>()
    private var server: MockWebServer? = null

    /** Starts the server once per JVM; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pass)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = MockWebServer()
        s.useHttps(ssl.socketFactory, false)
        s.protocols = listOf(okhttp3.Protocol.HTTP_1_1)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                recorded.add(request)
                val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
                return routes["${request.method} $path"]?.clone()
                    ?: MockResponse().setResponseCode(404).setBody("""{"success":false,"error":"not found"}""")
            }
        }
        s.start(InetAddress.getByName(System.getProperty("backend.ip", "127.0.0.1")), 443)
        server = s
    }

    /** Forgets every route and recorded request. */
    fun reset() {
        routes.clear()
        recorded.clear()
    }

    /** What [method] on [path] (without its query) answers from now on. */
    fun on(method: String, path: String, body: String, status: Int = 200) {
        routes["${method.uppercase()} $path"] = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
    }

    /** Answers [method] on [path] with a response built by the caller (raw bytes, no body, delays). */
    fun on(method: String, path: String, response: MockResponse) {
        routes["${method.uppercase()} $path"] = response
    }

    /** Loads routes from a JSON file: {"GET /api/x": {...reply...}, "POST /api/y": {"status": 500, "body": {...}}}. */
    fun load(file: File) {
        val o = JSONObject(file.readText())
        for (key in o.keys()) {
            val (method, path) = key.split(' ', limit = 2)
            val v = o.getJSONObject(key)
            if (v.has("status") && v.has("body")) on(method, path, v.get("body").toString(), v.getInt("status"))
            else on(method, path, v.toString())
        }
    }

    /** Every request received since the last [reset], oldest first. */
    fun requests(): List<RecordedRequest> = recorded.toList()

    /** The latest request for [method] + [path], or null if none came. */
    fun take(method: String, path: String): RecordedRequest? = recorded.lastOrNull {
        it.method == method.uppercase() && (it.requestUrl?.encodedPath ?: it.path.orEmpty().substringBefore('?')) == path
    }
}
