package live.xproject.xplay.stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.JarURLConnection
import java.net.Socket
import java.net.URL

/**
 * Starts the stand-ins of stubs/ (stubs/StandIn.java, a separate process) for the tests: call
 * [start] before the code under test reaches a server. Once per JVM: Robolectric gives each
 * sandbox its own copy of this class, so the flag lives in the system properties. Ports already
 * in use count as the stand-in running (another JVM's, or `bash stubs/run.sh`). Each JVM joins it
 * (it stops when every JVM that joined has ended) and takes its trust store into the file that
 * pom.xml's argLine names. The app reaches it through that argLine's hosts file, unchanged.
 */
object StandIns {
    /** The panel as a user types it at login; the data's lines are in stubs/data/panel.json. */
    const val PANEL = "http://127.0.0.1:8080"

    private const val KEY = "xplay.stand-ins"

    fun start() {
        synchronized(System.getProperties()) { begin() }
    }

    private fun begin() {
        if (System.getProperty(KEY) != null) return
        val pid = ProcessHandle.current().pid()
        val log = File("target/stubs/stand-in.log").apply { parentFile.mkdirs() }
        val process = if (up()) null else ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", zxingJar(),
            "stubs/StandIn.java", "--lease", "$pid",
        ).redirectErrorStream(true).redirectOutput(log).start()
        val until = System.currentTimeMillis() + 120_000
        while (!up()) {
            check(process?.isAlive != false && System.currentTimeMillis() < until) { "stand-in did not start:\n" + log.readText() }
            Thread.sleep(200)
        }
        val trust = URL("$PANEL/stubs/join?pid=$pid").readBytes()
        System.getProperty("javax.net.ssl.trustStore")?.let { File(it) }
            ?.takeUnless { it.isFile && it.readBytes().contentEquals(trust) }?.writeBytes(trust)
        System.setProperty(KEY, "up")
    }

    private fun up() = listOf(8080, 443).all { port ->
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess
    }

    /** ZXing's jar from the test class path (StandIn.java draws QR codes with it). */
    private fun zxingJar(): String {
        val url = ClassLoader.getSystemResource("com/google/zxing/BarcodeFormat.class")
        return File((url.openConnection() as JarURLConnection).jarFileURL.toURI()).path
    }
}
