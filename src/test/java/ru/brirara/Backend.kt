package ru.brirara

import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs the backend stand-in, stubs/api.js, on the port of BuildConfig.API_BASE and keeps what it prints. */
object Backend {
    val output = CopyOnWriteArrayList<String>()
    private var process: Process? = null

    fun start() {
        if (process?.isAlive == true) return
        val port = URI(BuildConfig.API_BASE).port
        check(port > 0) { "build with -Dapi.base=http://127.0.0.1:<port>" }
        val p = ProcessBuilder("node", "stubs/api.js", "$port").redirectErrorStream(true).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
        val lines = p.inputStream.bufferedReader()
        check(lines.readLine().orEmpty().startsWith("listening")) { "stubs/api.js did not start" }
        thread(isDaemon = true) { lines.forEachLine { output += it } }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}
