/*
 * Turns the Robolectric app into an interactive console. main puts the gateway URL in a system
 * property and runs this test through JUnitCore, exiting 1 on failure. run reads standard input on
 * a daemon thread into a queue while the test thread keeps ticking the Phone, so replies stream
 * out as they come. Only the new tail of the transcript is printed, and the status only when it
 * changes.
 */
package com.galnono.voice

import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the app under Robolectric, its gateway URL from the command line; each line of
 *  standard input is typed and sent, and the transcript and status are printed as they change.
 *  `:photo FILE` answers the camera with that image; `:notify APP|TITLE|TEXT` posts a notification. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val phone = Phone(System.getProperty("larz.gateway"))
        var shown = 0
        var status = ""
        val show = {
            val t = phone.transcript
            if (t.length > shown) print(t.substring(shown)).also { shown = t.length }
            if (phone.status != status) println("[${phone.status}]").also { status = phone.status }
            System.out.flush()
        }
        show()
        // Lines are read aside, so that `stop` reaches the agent while it works.
        val lines = LinkedBlockingQueue<String>()
        // The END marker after end of input lets the main loop break.
        thread(isDaemon = true) { generateSequence { readlnOrNull() }.forEach(lines::put); lines.put(END) }
        val tick = {
            show()
            if (lines.peek()?.trim().equals("stop", ignoreCase = true)) phone.type(lines.take().also { println("> $it") }, show)
        }
        while (true) {
            // The main thread runs on while the next line is awaited, so a reply still coming shows.
            var next = lines.poll(10, TimeUnit.MILLISECONDS)
            while (next == null) { phone.await(tick); next = lines.poll(10, TimeUnit.MILLISECONDS) }
            val line = next.takeIf { it != END } ?: break
            println("> $line")
            when {
                line.startsWith(":photo ") -> File(line.substringAfter(' ').trim()).readBytes()
                    .let { phone.photo(BitmapFactory.decodeByteArray(it, 0, it.size), tick) }
                line.startsWith(":notify ") -> line.substringAfter(' ').split('|')
                    .let { phone.notify(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }) }
                else -> phone.type(line, tick)
            }
            show()
        }
        phone.activity.finish()
        // The activity is torn down only after input has ended.
        phone.controller.pause().stop().destroy()
    }

    companion object {
        private const val END = "\u0000"

        @JvmStatic
        fun main(args: Array<String>) {
            // The first argument is required; without it args[0] throws before any test runs.
            System.setProperty("larz.gateway", args[0])
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
