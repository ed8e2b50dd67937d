package com.galnono.voice

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import com.galnono.voice.agent.AgentController
import com.galnono.voice.agent.ProjectBuilder
import com.galnono.voice.agent.Shell
import com.galnono.voice.data.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech

/** The gateway played by the test: each request is kept and answered with the next reply given
 *  (streamed in 2-character deltas when asked), or 503 when none is left. */
class FakeGateway : AutoCloseable {
    val replies = ConcurrentLinkedQueue<String>()
    val requests = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/chat/completions") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString()).also(requests::add)
            val reply = replies.poll()
            fun choice(key: String, content: String) =
                JSONObject().put("choices", JSONArray().put(JSONObject().put(key, JSONObject().put("content", content))))
            val body = when {
                reply == null -> "no reply left"
                request.optBoolean("stream") ->
                    reply.chunked(2).joinToString("") { "data: ${choice("delta", it)}\n\n" } + "data: [DONE]\n\n"
                else -> choice("message", reply).toString()
            }.toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 503 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)

    /** The text of message i (negative: from the end) of request r. */
    fun message(r: Int, i: Int): String {
        val messages = requests[r].getJSONArray("messages")
        return messages.getJSONObject(if (i < 0) messages.length() + i else i).get("content").toString()
    }
}

/** Rows that the test gives, served for the contacts and calendar authorities at paths under [path]. */
class Rows : ContentProvider() {
    companion object { var cursor: Cursor? = null; var path = "" }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        cursor.takeIf { uri.path!!.startsWith(path) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** Each job of the app, from the main screen as a user runs it, the gateway played by the test. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    val gateway = FakeGateway()
    val phone = Phone(gateway.url, realMsPerTick = 1)
    val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun end() {
        AgentController.stop()
        AgentController.clearMemory()
        Rows.path = ""
        gateway.close()
    }

    /** Types the utterance with the gateway's replies queued; returns the last transcript line. */
    fun ask(utterance: String, vararg replies: String): String {
        gateway.replies.addAll(replies)
        phone.type(utterance)
        return phone.transcript.trimEnd().lines().last()
    }

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun chatStreamsSpeaksSentencesAndCarriesTheConversation() {
        assertEquals("Larz: Hi! I am Larz. Ask away", ask("hello", "Hi! I am Larz. Ask away"))
        assertEquals(listOf("Hi!", "I am Larz.", "Ask away"), spoken().takeLast(3))
        assertEquals("drlarz-fast", gateway.requests[0].getString("model"))
        assertTrue(gateway.message(0, 0).contains("PHONE STATE:"))
        ask("and again?", "Sure.")
        assertEquals("Hi! I am Larz. Ask away", gateway.message(1, -2))
        assertEquals("and again?", gateway.message(1, -1))
        AgentController.clearMemory()
        assertEquals("Larz: Ok", ask("fresh start", "Ok"))
        assertEquals("Ok", spoken().last())
        assertEquals(2, gateway.requests[2].getJSONArray("messages").length())
    }

    @Test
    fun failuresEndInSpokenSorryLines() {
        assertEquals("Larz: Sorry, I couldn't reach my brain just now.", ask("hello"))
        assertEquals("Larz: I couldn't build that just now.", ask("build it", """{"dev":"an app"}"""))
        assertEquals("Larz: I got confused, stopping.", ask("on screen", """{"screen":true}""", "I am not sure."))
        phone.photo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        assertTrue(phone.transcript.endsWith("Larz: I couldn't read that photo.\n"))
        Settings(app).gatewayUrl = "http://127.0.0.1:9"
        assertEquals("Larz: Sorry, I couldn't reach my brain just now.", ask("hello"))
    }

    @Test
    fun flashlight() {
        val cameras = app.getSystemService(CameraManager::class.java)
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", flash)
        assertEquals("Larz: Flashlight on.", ask("torch on", """{"flashlight":true}"""))
        assertTrue(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun volume() {
        val audio = app.getSystemService(AudioManager::class.java)
        assertEquals("Larz: Volume maxed.", ask("max volume", """{"volume":"max"}"""))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun media() {
        assertEquals("Larz: Skipping ahead.", ask("next song", """{"media":"next"}"""))
        val keys = shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), keys.map { it.keyCode })
    }

    @Test
    fun alarm() {
        assertEquals("Larz: Alarm set for 07:05.", ask("wake me at 7:05", """{"alarm":{"hour":7,"minute":5,"label":"Gym"}}"""))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.action)
        assertEquals(7, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals("Gym", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE))
    }

    @Test
    fun timer() {
        assertEquals("Larz: Timer set for 1 minute.", ask("timer 90 seconds", """{"timer":{"seconds":90}}"""))
        assertEquals(90, shadowOf(app).nextStartedActivity.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
    }

    @Test
    fun smsAsksThenSendsToTheContactsNumber() {
        Robolectric.setupContentProvider(Rows::class.java, ContactsContract.AUTHORITY)
        Rows.cursor = MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("555-0100")) }
        val text = "on my way, ".repeat(20)
        assertEquals("Larz: I'll text Mom: $text. Say yes to send, or no to cancel.",
            ask("text mom on my way", """{"sms":{"to":"Mom","text":"$text"}}"""))
        assertEquals("Larz: Text sent to Mom.", ask("yes"))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("555-0100" to text, sent.destinationAddress to sent.parts.joinToString(""))
        assertEquals(2, sent.parts.size)
    }

    @Test
    fun callAsksAndOnlyYesPlacesIt() {
        ask("call 555 0199", """{"call":"555 0199"}""")
        assertEquals("Larz: Okay, cancelled.", ask("no"))
        assertFalse(shadowOf(app).nextStartedActivity?.action == Intent.ACTION_CALL)
        ask("call 555 0199", """{"call":"555 0199"}""")
        assertEquals("Larz: Calling 555 0199 now.", ask("yes please"))
        assertEquals(Uri.parse("tel:555 0199"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun clipboard() {
        assertEquals("Larz: Copied to clipboard.", ask("copy hello", """{"clipboard":"hello world"}"""))
        assertEquals("Larz: hello world", ask("what did I copy", """{"clipboard":"read"}"""))
    }

    @Test
    fun calendar() {
        Robolectric.setupContentProvider(Rows::class.java, CalendarContract.AUTHORITY)
        Rows.path = "/instances/when/"  // each occurrence of a recurring meeting, as the provider expands them
        val start = System.currentTimeMillis() + 3_600_000
        Rows.cursor = MatrixCursor(arrayOf("title", "begin", "end", "allDay")).apply {
            addRow(arrayOf("Standup", start, start + 900_000, 0))
            addRow(arrayOf("Holiday", start, start, 1))
        }
        ask("what's on today", """{"calendar":"today"}""")
        val time = SimpleDateFormat("h:mm a", Locale.US).format(Date(start))
        assertTrue(phone.transcript.endsWith("Larz: $time: Standup\nall day: Holiday\n"))
    }

    @Test
    fun reminderShowsItsNotificationWhenItsAlarmFires() {
        assertEquals("Larz: I'll remind you in 2 minutes.",
            ask("remind me to stretch", """{"remind":{"text":"stretch","delay_minutes":2}}"""))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        phone.await()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reminder: stretch", shown.extras.getString("android.text"))
    }

    @Test
    fun rememberedNoteJoinsLaterPrompts() {
        assertEquals("Larz: Got it — I'll remember that.", ask("remember I like tea", """{"remember":"likes green tea"}"""))
        ask("what do I like", "Green tea.")
        assertTrue(gateway.message(1, 0).contains("NOTES ABOUT THIS PHONE AND USER (trust these first):\n- likes green tea"))
    }

    @Test
    fun devBuildsTheProjectFolder() {
        val design = """{"folder":"hello","files":[{"path":"src/hi.py","content":"print('hi')"}],"say":"Made a greeter."}"""
        assertEquals("Larz: Made a greeter. I created the folder \"hello\" (directly in the projects folder) with 1 file: src/hi.py.",
            ask("build a greeter", """{"dev":"a python greeter"}""", design))
        assertEquals("print('hi')", File(ProjectBuilder.projectsRoot(app), "hello/src/hi.py").readText())
        assertEquals("a python greeter", gateway.message(1, -1))
    }

    @Test
    fun runAsksThenRunsInTheProjectsFolderKeepingCd() {
        Shell.reset(ProjectBuilder.projectsRoot(app))
        ask("make demo", """{"run":"mkdir -p demo && cd demo"}""")
        assertEquals("Larz: Done, exit code 0.", ask("yes"))
        assertEquals("Larz: Okay, cancelled.", ask("where", """{"run":"pwd"}""").let { ask("no") })
        ask("where", """{"run":"pwd"}""")
        assertTrue(ask("yes").endsWith("/LarzProjects/demo"))
        ask("compute", """{"run":"python -c \"print(6*7)\""}""")
        assertEquals("Larz: 42", ask("yes"))
        assertTrue(phone.transcript.contains("demo $ python -c \"print(6*7)\"\n42\n"))
    }

    @Test
    fun screenGoalReadsTheWindowAndActsThroughTheService() {
        fun node(cls: String, text: String, x: Int, clickable: Boolean = false) = AccessibilityNodeInfo().apply {
            className = cls; this.text = text; isClickable = clickable; isVisibleToUser = true
            setBoundsInScreen(Rect(x, 0, x + 100, 50))
        }
        val compose = node("android.widget.Button", "Compose", 200, clickable = true)
        val root = node("android.widget.FrameLayout", "", 0).apply {
            shadowOf(this).addChild(node("android.widget.TextView", "Inbox", 0))
            shadowOf(this).addChild(node("android.widget.TextView", "3 unread", 100))
            shadowOf(this).addChild(compose)
        }
        val clicks = mutableListOf<Int>()
        shadowOf(compose).setOnPerformActionListener { action, _ -> clicks.add(action) }
        shadowOf(phone.a11y).setRootInActiveWindow(root)
        val notes = ComponentName("com.example.notes", "com.example.notes.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(notes)
        shadowOf(app.packageManager).addIntentFilterForActivity(notes,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ask("compose in mail", """{"screen":true}""",
            """{"action":"tap","id":2,"say":"Tapping compose."}""",
            """{"action":"global","name":"back"}""",
            """{"action":"open_app","app":"com.example.notes"}""",
            """{"action":"done","summary":"All done."}""")
        assertTrue(gateway.message(1, -1).contains(
            "[0] TextView \"Inbox\" @50,25\n[1] TextView \"3 unread\" @150,25\n[2] Button \"Compose\" clickable @250,25"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), clicks)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(phone.a11y).globalActionsPerformed)
        assertEquals("com.example.notes", shadowOf(app).nextStartedActivity.`package`)
        assertEquals(listOf("Tapping compose.", "Going back.", "Opening com.example.notes.", "Working on it.", "All done."),
            spoken().takeLast(5))
        assertEquals("Ready", phone.status)
    }

    @Test
    fun screenGoalWithTheServiceOffSaysHowToTurnItOn() {
        phone.a11y.onUnbind(null)
        assertEquals("Larz: Please turn on Larz Voice control in Accessibility settings first.",
            ask("open mail", """{"screen":true}"""))
    }

    @Test
    fun photoIsDescribedByTheVisionModel() {
        phone.activity.findViewById<EditText>(R.id.vision_model).setText("eyes")
        phone.activity.findViewById<TextView>(R.id.save).performClick()
        gateway.replies.add("A red square.")
        phone.photo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        assertEquals("eyes", gateway.requests[0].getString("model"))
        val image = gateway.requests[0].getJSONArray("messages").getJSONObject(0).getJSONArray("content").getJSONObject(1)
        assertTrue(image.getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,"))
        assertTrue(phone.transcript.endsWith("Larz: Let me look at that.\nLarz: A red square.\n"))
    }

    @Test
    fun postedNotificationsJoinTheNextPrompt() {
        phone.notify("com.chat", "Anna", "Lunch at one?")
        ask("anything new", "Anna asked about lunch.")
        assertTrue(gateway.message(0, 0).contains("\n  - com.chat: Anna: Lunch at one?"))
    }

    @Test
    fun notificationsSkipBlanksAndKeepTheLatest() {
        AgentController.pendingNotifs.clear()
        phone.notify("com.x", "", "")
        repeat(25) { phone.notify("com.x", "t$it", "") }
        assertEquals(20, AgentController.pendingNotifs.size)
        assertTrue(AgentController.notifContext().endsWith(":\n" + (15..24).joinToString("\n") { "  - com.x: t$it" }))
    }

    @Test
    fun confirmGateNeedsAYesForSensitiveOrFlaggedActions() {
        val pay = AccessibilityNodeInfo().apply { text = "Pay"; isClickable = true; isVisibleToUser = true }
        val clicks = mutableListOf<Int>()
        shadowOf(pay).setOnPerformActionListener { action, _ -> clicks.add(action) }
        shadowOf(phone.a11y).setRootInActiveWindow(pay)
        assertEquals("Larz: Tapping pay. Say yes or no.",
            ask("pay it", """{"screen":true}""", """{"action":"tap","id":0,"say":"Tapping pay."}"""))
        assertEquals("Larz: Okay, cancelled.", ask("nope"))
        assertEquals("Larz: Should I tap? Say yes or no.",
            ask("tap it", """{"screen":true}""", """{"action":"tap","id":0,"confirm":true}""", """{"action":"done","summary":"Tapped."}"""))
        assertEquals("Larz: Tapped.", ask("go ahead"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), clicks)
    }

    @Test
    fun screenLoopStopsAfter25StepsSendingOnlyRecentMessages() {
        ask("keep waiting", """{"screen":true}""", *Array(25) { """{"action":"wait","ms":100}""" })
        assertTrue(phone.transcript.endsWith("Larz: That took too many steps, so I stopped.\n✖ max steps reached\n"))
        assertEquals(26, gateway.requests.size)
        val messages = gateway.requests.last().getJSONArray("messages")
        assertEquals(listOf("system", "user"), (0..1).map { messages.getJSONObject(it).getString("role") })
        assertEquals(10, messages.length())
    }

    @Test
    fun saidStopCancelsTheScreenLoopAndAShellRun() {
        ask("do it on screen", """{"screen":true}""", """{"action":"ask_user","question":"Which chat?"}""")
        assertEquals(AgentController.State.AWAIT_INPUT, AgentController.state)
        phone.activity.findViewById<TextView>(R.id.mic).performClick()
        val listen = shadowOf(phone.activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.action)
        shadowOf(phone.activity).receiveResult(listen, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Stop", "top")))
        phone.await()
        assertEquals(AgentController.State.IDLE, AgentController.state)
        assertEquals("Ready", phone.status)
        assertEquals(2, gateway.requests.size)
        ask("slow", """{"run":"sleep 0.5; echo late"}""")
        phone.type("yes") { if (AgentController.state == AgentController.State.RUNNING) phone.type("stop") }
        Thread.sleep(1000)
        phone.await()
        assertEquals("Larz: I'll run sleep 0.5; echo late. Say yes to run it, or no to cancel.",
            phone.transcript.lines().last { it.startsWith("Larz:") })  // neither the output nor a failure is said
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        mapOf(R.id.gateway_url to "${gateway.url}/", R.id.api_key to "k1", R.id.model to "big", R.id.vision_model to "eyes")
            .forEach { (id, v) -> phone.activity.findViewById<EditText>(id).setText(v) }
        phone.activity.findViewById<TextView>(R.id.save).performClick()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(gateway.url, "k1", "big", "eyes"),
            listOf(R.id.gateway_url, R.id.api_key, R.id.model, R.id.vision_model).map { again.findViewById<EditText>(it).text.toString() })
        ask("tell me a story about a cat who learns to fly over the sea and then comes home again at last", "Once.")
        assertEquals("big", gateway.requests[0].getString("model"))
    }
}
