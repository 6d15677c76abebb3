/*
 * Test helper: runs stubs/WeatherStub.java (the stand-in servers) in its own JVM on a free port of
 * this machine, and points the app's HttpClients at it through the brireto.upstream property.
 */
package com.brireto.app

import java.io.File
import java.net.ServerSocket
import java.net.Socket

object StandIn {
    /** The stand-in shared by the tests of one JVM. */
    val url: String by lazy { start(freePort()) }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    fun start(port: Int): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/WeatherStub.java", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stand-in did not start" }
            Thread.sleep(200)
        }
        return "http://127.0.0.1:$port"
    }

    /** Sends the HttpClients made from now on to [upstream]. */
    fun use(upstream: String = url) {
        System.setProperty("brireto.upstream", upstream)
    }
}
