/*
 * Stands in for the frame around every server the app calls by a fixed name (media-api.example,
 * catalog.example, rutracker.org, updates.example, and the hosts the media API's parts add): one
 * okhttp MockWebServer on 127.0.0.1:443 serving HTTPS with the key store the build makes
 * (target/stubs-keystore.p12), and a dispatcher that routes each request by host name to that
 * host's handler. The test JVM resolves the hosts through stubs/hosts and trusts the key store
 * (surefire's argLine), so the app's own URLs reach this server unchanged. State lives in the
 * handlers' memory for one run (one start). One server per JVM: start() and stop() may be called
 * any number of times, from a JUnit rule, a base class or a start class. Robolectric loads this
 * object once per sandbox class loader besides the test JVM's own copy; a copy that starts while
 * another holds the port has the other stop first (through a JMX bean, which every class loader of
 * the JVM sees), so the last copy started serves, with its own state.
 */
package org.lanladex.stubs

import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.management.ObjectName
import javax.management.StandardMBean
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object Stubs {
    /** System properties the build sets (pom.xml, surefire's argLine); the defaults fit a run from the project root. */
    private const val KEYSTORE = "lanladex.stubs.keystore"
    private const val PASSWORD = "lanladex.stubs.password"
    private const val DIR = "lanladex.stubs.dir"
    /** The JMX name under which the running copy offers its stop(), for the whole JVM. */
    private val RUNNING = ObjectName("org.lanladex.stubs:type=Stubs")

    /** What the running copy offers other class loaders' copies. */
    interface Control {
        fun stop()
    }

    private var server: MockWebServer? = null
    private val hosts = ConcurrentHashMap<String, (StubRequest) -> MockResponse>()

    /** The media API's state of this run (accounts, sessions, devices, the catalog). */
    lateinit var media: MediaApi
        private set
    lateinit var catalog: Catalog
        private set

    /** Where the stand-ins' data files are (stubs/ of the project). */
    val dir: File get() = File(System.getProperty(DIR) ?: "stubs")

    /** Serves [host] with [handler] from now on (each stand-in adds its host this way). */
    fun host(host: String, handler: (StubRequest) -> MockResponse) {
        hosts[host.lowercase()] = handler
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val beans = ManagementFactory.getPlatformMBeanServer()
        synchronized(beans) {
            // Another class loader's copy holds the port: it stops and unregisters itself.
            if (beans.isRegistered(RUNNING)) beans.invoke(RUNNING, "stop", null, null)
            catalog = Catalog.load(File(dir, "catalog.json"))
            val posters = Posters(catalog)
            host("catalog.example", posters::handle)
            serveFresh()
            // Another JVM on this machine (a second build) may hold the port: wait for it, up to 5 min.
            val until = System.currentTimeMillis() + 300_000
            var started: MockWebServer
            while (true) {
                started = MockWebServer()
                started.useHttps(sslContext().socketFactory, false)
                started.dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse = route(request)
                }
                try {
                    started.start(InetAddress.getByName("127.0.0.1"), 443)
                    break
                } catch (e: java.net.BindException) {
                    if (System.currentTimeMillis() > until) throw e
                    Thread.sleep(500)
                }
            }
            server = started
            beans.registerMBean(StandardMBean(object : Control {
                override fun stop() = this@Stubs.stop()
            }, Control::class.java), RUNNING)
        }
    }

    @Synchronized
    fun stop() {
        val running = server ?: return
        server = null
        running.shutdown()
        hosts.clear()
        ManagementFactory.getPlatformMBeanServer().let { if (it.isRegistered(RUNNING)) it.unregisterMBean(RUNNING) }
    }

    /** Forgets this run's state: new accounts, sessions and devices from the data file. */
    @Synchronized
    fun reset() {
        if (server == null) return
        serveFresh()
    }

    /** The media API (and the hosts it adds), RuTracker and the update server, each with a fresh state. */
    private fun serveFresh() {
        media = MediaApi(catalog)
        host("media-api.example", media::handle)
        RutrackerServer.serve()
        UpdateServer.serve()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val call = StubRequest(request)
        val handler = hosts[call.host] ?: return failure(421, "no stand-in serves ${call.host}")
        return try {
            handler(call)
        } catch (error: Exception) {
            // A fault of a stand-in shows as a 500 with its message instead of a dropped connection.
            failure(500, "${error::class.java.simpleName}: ${error.message}")
        }
    }

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty(KEYSTORE) ?: "target/stubs-keystore.p12")
        val password = (System.getProperty(PASSWORD) ?: "lanladex-stubs").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        file.inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}
