package com.galnono.voice

import android.graphics.BitmapFactory
import java.io.File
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
        for (line in generateSequence { readlnOrNull() }) {
            println("> $line")
            when {
                line.startsWith(":photo ") -> File(line.substringAfter(' ').trim()).readBytes()
                    .let { phone.photo(BitmapFactory.decodeByteArray(it, 0, it.size), show) }
                line.startsWith(":notify ") -> line.substringAfter(' ').split('|')
                    .let { phone.notify(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }) }
                else -> phone.type(line, show)
            }
            show()
        }
        phone.activity.finish()
        phone.controller.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("larz.gateway", args[0])
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
