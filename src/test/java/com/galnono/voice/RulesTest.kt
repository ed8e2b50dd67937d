/*
 * Checks, one rule per test, the helpers the agent leans on: reply parsing, wake word, task
 * detection, sentence streaming, model choice, project files, shell, memory, headless phone
 * actions, settings clamping and OCR. Most tests call the helper directly with the Robolectric
 * application. The project test queues FakeGateway replies, which are used up in order, one per
 * build call.
 */
package com.galnono.voice

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.AudioManager
import android.net.Uri
import com.galnono.voice.agent.Action
import com.galnono.voice.agent.AgentController
import com.galnono.voice.agent.Brain
import com.galnono.voice.agent.HeadlessActions
import com.galnono.voice.agent.OcrHelper
import com.galnono.voice.agent.PhoneContext
import com.galnono.voice.agent.ProjectBuilder
import com.galnono.voice.agent.SentenceStreamer
import com.galnono.voice.agent.Shell
import com.galnono.voice.data.Settings
import com.galnono.voice.net.GatewayClient
import com.galnono.voice.voice.WakeWord
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    val app = RuntimeEnvironment.getApplication()

    @Test
    fun actionFromReplyTakesTheJsonOutOfProse() {
        // The JSON is found inside a fenced block in prose, and the type comes back lowercased as
        // "tap".
        val action = Action.fromReply("Sure:\n```json\n{\"type\":\"TAP\",\"id\":3,\"say\":\"Tap.\"}\n```")!!
        assertEquals(listOf("tap", "Tap."), listOf(action.type, action.say))
        assertTrue(action.hasInt("id"))
        assertFalse(action.hasInt("x"))
        assertNull(Action.fromReply("no json here"))
        assertNull(Action.fromReply("{\"say\":\"no action\"}"))
        // A first brace group that isn't valid JSON gives null rather than falling through to the
        // valid object after it.
        assertNull(Action.fromReply("{stray} then {\"action\":\"tap\"}"))
    }

    @Test
    fun wakeWordMustLeadAndWeakSpellingsNeedDoctor() {
        // The command keeps what follows the wake word, punctuation included, so "Hey Lars, open
        // mail" leaves ", open mail".
        assertEquals(", open mail", WakeWord.command("Hey Lars, open mail"))
        assertEquals("what time is it", WakeWord.command("  Doctor law what time is it"))
        // The wake word alone gives "", not null: null means no wake word, and empty means a wake
        // word with no command.
        assertEquals("", WakeWord.command("larz"))
        // A bare "law" is too weak without "Doctor" before it, as on the line above; "lars" later
        // in the sentence (next line) fails because the word must lead.
        assertNull(WakeWord.command("law of physics"))
        assertNull(WakeWord.command("tell me about lars"))
        assertFalse(WakeWord.matches(""))
    }

    @Test
    fun brainNeedsATaskKeywordAsAWholeWord() {
        assertTrue(Brain.isPhoneTask("Open WhatsApp please"))
        assertFalse(Brain.isPhoneTask("I typed it"))
        assertFalse(Brain.isPhoneTask("what is the capital of France"))
        assertFalse(Brain.isPhoneTask(""))
    }

    @Test
    fun sentenceStreamerCutsAtSentenceEndsOnceEnoughIsBuffered() {
        val said = mutableListOf<String>()
        val streamer = SentenceStreamer { said.add(it) }
        // The chunks split words mid-way. The dot in "3.5" is not a sentence end. After "lars. "
        // the first sentence is spoken, while "Really?! Ye" stays buffered because too little has
        // built up, and flush speaks the remainder as "Really?! Yes".
        listOf("It costs 3.5 dol", "lars. Really?! Ye", "s").forEach(streamer::feed)
        assertEquals(listOf("It costs 3.5 dollars."), said)
        streamer.flush()
        assertEquals(listOf("It costs 3.5 dollars.", "Really?! Yes"), said)
    }

    @Test
    fun classifyModelByTaskAndLength() {
        // Coding words pick the coder model and "explain" picks smart. 61 times "so " (183
        // characters) is long enough for smart and "hi" gets fast. 30 times "so " (90 characters)
        // falls back to the caller's model.
        assertEquals("drlarz-coder", AgentController.classifyModel("Write a script to rename photos", "mine"))
        assertEquals("drlarz-smart", AgentController.classifyModel("explain tides", "mine"))
        assertEquals("drlarz-smart", AgentController.classifyModel("so ".repeat(61), "mine"))
        assertEquals("drlarz-fast", AgentController.classifyModel("hi", "mine"))
        assertEquals("mine", AgentController.classifyModel("so ".repeat(30), "mine"))
    }

    @Test
    fun projectBuilderKeepsFilesInsideItsFolder() = FakeGateway().use { gateway ->
        val gw = GatewayClient(gateway.url, "")
        // This reply is JSON wrapped in prose. "my app!" becomes "my_app_", and "/top.txt" lands
        // inside that folder. "../evil.txt" and the blank path are dropped, so 1 file is reported.
        gateway.replies.add("""Here: {"folder":"my app!","files":[{"path":"/top.txt","content":"a"},""" +
            """{"path":"../evil.txt","content":"x"},{"path":" ","content":"y"}],"say":"Ok."}""")
        // An empty file list and then a reply with no JSON give the second and third answers
        // below.
        gateway.replies.add("""{"files":[]}""")
        gateway.replies.add("no idea")
        runBlocking {
            assertEquals("Ok. I created the folder \"my_app_\" (directly in the projects folder) with 1 file: top.txt.",
                ProjectBuilder.build(app, gw, "m", "t"))
            assertEquals("Done. But no files were written.", ProjectBuilder.build(app, gw, "m", "t"))
            assertEquals("I couldn't design that project — try saying it differently.", ProjectBuilder.build(app, gw, "m", "t"))
        }
        val root = ProjectBuilder.projectsRoot(app)
        assertEquals("a", File(root, "my_app_/top.txt").readText())
        assertFalse(File(root, "evil.txt").exists())
    }

    @Test
    fun shellKeepsItsDirectoryAndExitCodes() = runBlocking {
        val base = File(app.filesDir, "work")
        // reset starts the shell over at base, so cd from an earlier run cannot leak in.
        Shell.reset(base)
        val lines = mutableListOf<String>()
        // The cd persists into the next run, whose pwd prints base/a. Exit codes come back as the
        // return value, and output reaches the callback line by line.
        assertEquals(0, Shell.run(base, "mkdir -p a && cd a") { lines.add(it) })
        assertEquals(3, Shell.run(base, "pwd; exit 3") { lines.add(it) })
        assertEquals(listOf(File(base, "a").path), lines)
        assertEquals("a", Shell.prompt(base))
        // The traceback's last non-blank line reaches the callback too, so error output is
        // collected as well as standard output.
        Shell.run(base, "python -c 'print(1/0)'") { lines.add(it) }
        assertEquals("ZeroDivisionError: division by zero", lines.last { it.isNotBlank() })
    }

    @Test
    fun memoryNotesAreDedupedAndJoinTheContext() {
        // Memory is emptied first so the dedupe result depends only on the lines below.
        PhoneContext.writeMemory(app, "")
        // "Likes tea" is dropped as already covered by "likes tea at night" despite the case. The
        // blank line is dropped, "walks daily" gains "- ", and an existing "- " is not doubled.
        listOf("- likes tea at night", "Likes tea", "  ", "walks daily").forEach { PhoneContext.appendMemory(app, it) }
        assertEquals("- likes tea at night\n- walks daily", PhoneContext.readMemory(app))
        assertTrue(PhoneContext.systemContext(app).contains("(trust these first):\n- likes tea at night\n- walks daily"))
    }

    @Test
    fun headlessActionsTellNumbersFromNamesAndParseVolume() {
        addSmsService()
        // "Mom 2" holds a digit but is looked up as a contact name, while "+1 555-0100" is sent as
        // a number.
        assertEquals("I couldn't find Mom 2 in your contacts.", HeadlessActions.sendSms(app, "Mom 2", "hi"))
        assertEquals("Text sent to +1 555-0100.", HeadlessActions.sendSms(app, "+1 555-0100", "hi"))
        assertEquals("I couldn't find Bob in your contacts.", HeadlessActions.makeCall(app, "Bob"))
        // A failed call starts no activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        // Volume moves one step: 5 goes to 4 and back to 5, and "alarm" with no direction means
        // up.
        assertEquals("Volume down.", HeadlessActions.volume(app, "alarm down"))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals("Volume up.", HeadlessActions.volume(app, "alarm"))
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals("Okay.", HeadlessActions.media(app, "rewind"))
        // "rewind" is answered with "Okay." yet dispatches no media key.
        assertTrue(shadowOf(audio).dispatchedMediaKeyEvents.isEmpty())
    }

    @Test
    fun settingsKeepTheirValuesInRange() {
        val settings = Settings(app)
        settings.gatewayUrl = " http://gw.local/v/ "
        settings.speechRate = 5f
        settings.activeStartHour = -2
        settings.activeEndHour = 30
        settings.visionModel = " "
        // The URL is trimmed and loses its trailing slash, the rate 5 is clamped to 2.0, and the
        // hours -2 and 30 go to 0 and 24. A blank vision model falls back to the default.
        assertEquals(listOf("http://gw.local/v", 2.0f, 0, 24, Settings.DEFAULT_VISION_MODEL),
            listOf(settings.gatewayUrl, settings.speechRate, settings.activeStartHour, settings.activeEndHour, settings.visionModel))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ocrReadsTheWordOnABitmap() {
        val bitmap = Bitmap.createBitmap(420, 140, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("HELLO", 40f, 100f, Paint().apply { color = Color.BLACK; textSize = 80f; isAntiAlias = true })
        }
        assertEquals("HELLO", runBlocking { OcrHelper.extractText(bitmap) })
    }
}
