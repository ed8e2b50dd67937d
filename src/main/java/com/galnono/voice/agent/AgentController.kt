/*
 * Runs a voice assistant that turns one utterance into either a spoken answer or a phone action.
 * submit starts quickCommand, which streams a single gateway reply. dispatchQuick then reads any
 * JSON object in that reply and either calls a headless action, asks for a spoken yes or no, runs
 * a shell command or build, or starts runLoop, the multi-step screen loop driven through the
 * accessibility service. All state lives in this singleton and is touched from the main
 * dispatcher: state, job, userInput, convo, ui, settings and appContext. attach must run before
 * submit so that settings and appContext exist, and awaitUser works together with submit so that
 * the next utterance becomes the pending answer.
 */
package com.galnono.voice.agent

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import com.galnono.voice.a11y.LarzAccessibilityService
import com.galnono.voice.data.Settings
import com.galnono.voice.net.GatewayClient
import com.galnono.voice.service.AgentNotificationBridge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone-control agent loop. Observe -> think -> act -> repeat, all via the gateway.
 * Maintains conversation memory, answers quick queries directly, speaks acks
 * during slow tasks, and keeps recent notifications for context.
 */
@SuppressLint("StaticFieldLeak")
object AgentController {
    /**
     * Callback sink for everything the agent shows or says; every call goes through the nullable
     * ui field, so output is silently dropped while no Ui is attached, and speakChunk is a no-op
     * unless overridden.
     */
    interface Ui {
        fun streamStart()
        fun streamChunk(chunk: String)
        fun streamEnd(fullText: String)
        fun speak(text: String)
        fun speakChunk(sentence: String) {}
        fun log(line: String)
        fun status(s: String)
        fun finished()
    }

    /**
     * submit routes input by this value; AWAIT_INPUT is set only inside awaitUser, so only a
     * suspended confirmation or question can receive an utterance as an answer.
     */
    enum class State { IDLE, RUNNING, AWAIT_INPUT }

    /**
     * MAX_STEPS bounds runLoop iterations, and STEP_PAUSE is the delay in milliseconds after each
     * non-final action, before the next screen dump.
     */
    const val MAX_STEPS = 25
    const val STEP_PAUSE = 700L

    /**
     * Main dispatcher keeps ui calls and the shared mutable fields on one thread; SupervisorJob
     * keeps a failing child (such as an ack timer) from cancelling sibling coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The coroutine that stop cancels; assigned by submit's IDLE branch and by the screen branch
     * of dispatchQuick.
     */
    private var job: Job? = null
    internal var ui: Ui? = null
    internal var settings: Settings? = null
    /**
     * Pending answer slot: set by awaitUser and completed by submit while state is AWAIT_INPUT.
     */
    private var userInput: CompletableDeferred<String>? = null
    @Volatile var state = State.IDLE
        internal set

    // Conversation memory: user turns + direct answers so follow-ups have context.
    internal val convo = ArrayList<JSONObject>()

    /**
     * Blank content is ignored and each entry is capped at 2000 chars. Going past 16 entries drops
     * the oldest 6 and puts a system marker at the front; e.g. the 17th add leaves 11, plus the
     * marker gives 12. Since the marker sits at index 0, the next trim removes it with five older
     * turns and inserts a fresh one.
     */
    internal fun remember(role: String, content: String) {
        if (content.isBlank()) return
        convo.add(GatewayClient.textMessage(role, content.take(2000)))
        if (convo.size > 16) {
            convo.subList(0, 6).clear()
            if (convo.firstOrNull()?.optString("role") != "system") {
                convo.add(0, GatewayClient.textMessage("system", "[Earlier conversation trimmed. Continue naturally from current context.]"))
            }
        }
    }

    /**
     * Empties only the conversation memory; recent notifications are kept.
     */
    fun clearMemory() = convo.clear()

    // Recent notifications, injected into the quick prompt for context.
    internal val pendingNotifs = ArrayDeque<Triple<String, String, String>>()
    /**
     * Listener registered with AgentNotificationBridge in attach and removed in detach; it only
     * appends, so the deque grows while attached.
     */
    private val notifListener: (String, String, String) -> Unit = { pkg, title, text ->
        pendingNotifs.addLast(Triple(pkg, title, text))
    }
    /**
     * Returns an empty string when nothing was received, so the quick prompt is unchanged;
     * otherwise a header followed by up to the 10 newest entries, one per line.
     */
    internal fun notifContext(): String = if (pendingNotifs.isEmpty()) "" else
        "\n\nRecent notifications (mention only if the user asks or it's clearly relevant):\n" +
            pendingNotifs.takeLast(10).joinToString("\n", transform = notifContextLine)

    /**
     * Keeps the application context rather than the caller's context for later headless actions,
     * and builds Settings from it; submit depends on both being set.
     */
    fun attach(ui: Ui, context: Context) {
        this.ui = ui
        settings = Settings(context)
        appContext = context.applicationContext
        AgentNotificationBridge.subscribe(com.galnono.voice.agent.notifListener)
    }
    /**
     * The identity check stops a late detach from an old Ui from clearing a newer one that
     * attached in the meantime.
     */
    fun detach(ui: Ui) {
        if (this.ui === ui) this.ui = null
        AgentNotificationBridge.unsubscribe(com.galnono.voice.agent.notifListener)
    }

    /** Cancel the active agent loop, releasing anything awaiting input. */
    fun stop() {
        // Clearing userInput and setting IDLE means the next utterance starts a new quick command
        // instead of answering a prompt from the cancelled task.
        job?.cancel()
        job = null
        userInput = null
        state = State.IDLE
        ui?.status("Stopped"); ui?.finished()
    }

    /** Route a spoken/typed utterance. If the agent is awaiting input, this is the answer. */
    fun submit(text: String) {
        // Whitespace-only input is ignored. While RUNNING the utterance is not queued, only a
        // status is shown; in IDLE, state becomes RUNNING before the launch, so a second utterance
        // arriving before the coroutine starts cannot start another command.
        val t = text.trim(); if (t.isEmpty()) return
        when (state) {
            State.AWAIT_INPUT -> userInput?.complete(t)
            State.RUNNING -> ui?.status("Working… say Stop to cancel")
            State.IDLE -> { state = State.RUNNING; job = scope.launch { com.galnono.voice.agent.quickCommand(t) } }
        }
    }

    // ---- Quick commands ----
    internal const val QUICK_PROMPT = """[[FAST]] You are Dr Larz, a warm, concise voice assistant. The user speaks to you.
Reply with ONE JSON object and NOTHING else:
- A question, explanation, or chit-chat: reply with PLAIN TEXT only (1–3 natural spoken sentences). No JSON, no markdown, no emoji.
- Send a text message: {"sms":{"to":"<contact name or number>","text":"<message>"}}
- Set an alarm: {"alarm":{"hour":<0-23>,"minute":<0-59>,"label":"<optional>"}}
- Set a timer / "remind me in N minutes": {"timer":{"seconds":<n>,"label":"<optional>"}}
- Flashlight/torch: {"flashlight":true} or {"flashlight":false}
- Volume: {"volume":"up"|"down"|"mute"|"max"}
- Music/media: {"media":"play"|"pause"|"next"|"previous"}
- Create a project, write code, or make a file/folder (Dr Larz builds it on the
  phone): {"dev":"<the full coding/project task in plain words>"}
- Run a shell command, list files, or run a script in the projects folder:
  {"run":"<the shell command, e.g. ls -la or sh build.sh>"}
- Remember a fact/preference/how-to for next time (when the user says "remember…",
  tells you about their phone, or you learned something useful):
  {"remember":"<concise note>"}
- Make a phone call (ALWAYS confirm first): {"call":"<contact name or number>"}
- Read or write the clipboard: {"clipboard":"read"} or {"clipboard":"<text to copy>"}
- Read today's schedule or this week: {"calendar":"today"} or {"calendar":"week"}
- Set a reminder that fires at a specific time in the future:
  {"remind":{"text":"<what to remind>","delay_minutes":<n>}}
- Open an app, tap a button, type into an app, scroll, or do anything that needs
  the phone screen: {"screen":true}
Rules: "reply" is read ALOUD — no markdown, no emoji, spell out naturally. Use
24-hour time. Use {"run"} (shell: make/list/read/delete files and folders, run
scripts and Python in the projects folder) or {"dev"} (build code/projects) for
background tasks. Use {"screen":true} for anything that needs the phone's
touchscreen UI — opening apps, tapping buttons, typing into apps, scrolling, etc.
Your shell starts in your projects folder and REMEMBERS the current directory between
{"run"} commands (cd works, e.g. {"run":"cd prime_numbers && ls"}). Projects are
subfolders DIRECTLY inside it — use simple relative paths like "prime_numbers", NEVER
"Projects/prime_numbers". When unsure of the layout, run {"run":"ls"} first, then act."""

    /**
     * Builds the system prompt from QUICK_PROMPT, phone context and recent notifications, records
     * the user turn, and streams one reply. Chunks are appended to reply and shown; whole
     * sentences are spoken as they arrive. The finished reply is stored in memory and handed to
     * dispatchQuick. Any exception (including a JSON field missing inside dispatchQuick) is logged
     * and spoken as a failure, and state returns to IDLE.
     */
    private fun quickCommand(text: String) {
        state = State.RUNNING
        scope.launch {
            // Without attach there are no settings, so nothing is sent.
            val s = settings ?: return@launch
            val ctx = appContext
            remember("user", text)
            ui?.log("you: $text")
            val prompt = QUICK_PROMPT +
                (ctx?.let { PhoneContext.systemContext(it) } ?: "") + notifContext()
            try {
                var reply = ""
                val gw = GatewayClient(s.gatewayUrl, s.apiKey)
                // Ack timer: after 1200 ms, if no chunk has arrived and the task is still RUNNING,
                // one short acknowledgement is spoken so the user hears that the request was
                // received.
                scope.launch {
                    try {
                        delay(1200)
                        if (reply.isBlank() && state == State.RUNNING) {
                            // Advances before use, so the first ack spoken is ACKS[1] ("Sure."),
                            // then ACKS[2], wrapping back to index 0 after the seventh.
                            ackIndex = (ackIndex + 1) % ACKS.size
                            ui?.speak(ACKS[ackIndex])
                        }
                    } catch (_: Exception) {}
                }
                // The returned full text replaces whatever onChunk accumulated, so later steps use
                // the gateway's final string.
                reply = gw.streamQuickCommand(
                    systemPrompt = prompt,
                    history = convo,
                    userText = text,
                    model = classifyModel(text, s.model),
                    onChunk = { chunk -> reply += chunk; ui?.streamChunk(chunk) },
                    onSentence = { sentence -> ui?.speakChunk(sentence) },
                    onThink = { t -> ui?.log("  think: ${t.take(120)}") }
                )
                ui?.streamEnd(reply)
                remember("assistant", reply)
                dispatchQuick(text, reply)
            } catch (e: Exception) {
                ui?.log("✖ ${e.message}")
                ui?.speak("Sorry, that didn't work.")
            }
            state = State.IDLE
        }
    }

    /**
     * The first matching key in this when decides the action, so a reply carrying several keys
     * runs only the earliest one listed. If there is no parsable object or no appContext, the
     * trimmed reply is spoken as plain text, or "Okay." if it is blank. For example,
     * `{"volume":"up"}` speaks whatever HeadlessActions.volume returns. Confirmation branches
     * suspend in awaitUser until submit delivers the next utterance.
     */
    internal suspend fun dispatchQuick(text: String, reply: String) {
        val ctx = appContext
        val obj = parseQuick(reply)
        if (obj != null && ctx != null) {
            when {
                // A "reply" key is spoken verbatim instead of being treated as an action.
                obj.has("reply") -> { ui?.speak(obj.getString("reply")); return }
                obj.has("flashlight") -> { ui?.speak(HeadlessActions.flashlight(ctx, obj.getBoolean("flashlight"))); return }
                obj.has("volume") -> { ui?.speak(HeadlessActions.volume(ctx, obj.getString("volume"))); return }
                obj.has("media") -> { ui?.speak(HeadlessActions.media(ctx, obj.getString("media"))); return }
                obj.has("alarm") -> {
                    val a = obj.getJSONObject("alarm")
                    // hour is required (getInt throws when it is missing, which quickCommand
                    // reports as a failure); minute falls back to 0.
                    ui?.speak(HeadlessActions.setAlarm(ctx, a.getInt("hour"), a.optInt("minute", 0), a.optString("label"))); return
                }
                obj.has("timer") -> {
                    val tm = obj.getJSONObject("timer")
                    ui?.speak(HeadlessActions.setTimer(ctx, tm.getInt("seconds"), tm.optString("label"))); return
                }
                obj.has("sms") -> {
                    val sms = obj.getJSONObject("sms")
                    val to = sms.optString("to"); val body = sms.optString("text")
                    ui?.speak("I'll text $to: $body. Say yes to send, or no to cancel.")
                    ui?.status("Confirm: yes or no")
                    // Suspends with state AWAIT_INPUT until the user speaks; nothing is sent
                    // before that.
                    val ans = awaitUser()
                    // Anything that doesn't match the YES pattern, including silence turned into
                    // text, cancels the SMS.
                    if (isYes(ans)) ui?.speak(HeadlessActions.sendSms(ctx, to, body))
                    else ui?.speak("Okay, cancelled.")
                    return
                }
                // Awaited inline, so the quick command stays RUNNING for the whole build.
                obj.has("dev") -> { runDevTask(obj.getString("dev")); return }
                obj.has("run") -> {
                    val cmd = obj.getString("run")
                    ui?.speak("I'll run $cmd. Say yes to run it, or no to cancel.")
                    ui?.status("Confirm command: yes or no")
                    val ans = awaitUser()
                    // Shell commands only run after an explicit yes, like SMS and calls.
                    if (isYes(ans)) runShellTask(cmd)
                    else ui?.speak("Okay, cancelled.")
                    return
                }
                obj.has("remember") -> {
                    PhoneContext.appendMemory(ctx, obj.getString("remember"))
                    ui?.speak("Got it — I'll remember that.")
                    return
                }
                obj.has("call") -> {
                    val who = obj.getString("call")
                    ui?.speak("Calling $who. Say yes to confirm, no to cancel.")
                    ui?.status("Confirm call: yes or no")
                    val ans = awaitUser()
                    if (isYes(ans)) ui?.speak(HeadlessActions.makeCall(ctx, who))
                    else ui?.speak("Okay, cancelled.")
                    return
                }
                obj.has("clipboard") -> {
                    val v = obj.getString("clipboard")
                    if (v.equals("read", true)) ui?.speak(HeadlessActions.readClipboard(ctx))
                    else ui?.speak(HeadlessActions.writeClipboard(ctx, v))
                    return
                }
                obj.has("calendar") -> {
                    // Any value containing "week" in any case asks for 7 days of schedule; every
                    // other value asks for 1 day.
                    val days = if (obj.getString("calendar").contains("week", true)) 7 else 1
                    ui?.speak(HeadlessActions.getSchedule(ctx, days))
                    return
                }
                obj.has("remind") -> {
                    val r = obj.getJSONObject("remind")
                    val reminderText = r.optString("text", "Reminder")
                    // Defaults to 5 minutes and is clamped to 1..10080, which is one week in
                    // minutes (7 × 24 × 60); e.g. 0 becomes 1 and 20000 becomes 10080.
                    val mins = r.optInt("delay_minutes", 5).coerceIn(1, 10080)
                    ui?.speak(HeadlessActions.scheduleReminder(ctx, reminderText, mins))
                    return
                }
                obj.has("screen") -> {
                    // The screen loop runs in its own coroutine whose Job is stored so stop can
                    // cancel it, and dispatchQuick returns at once. The finally block resets job
                    // and state and signals finished whether the loop ends normally, fails or is
                    // cancelled. The original user text, not the model's reply, becomes the goal.
                    scope.launch {
                        job = coroutineContext[Job]
                        state = State.RUNNING
                        try {
                            dispatchQuickGoal(text)
                        } finally {
                            job = null
                            state = State.IDLE
                            ui?.finished()
                        }
                    }
                    return
                }
                else -> { ui?.speak("Okay."); return }
            }
        }
        ui?.speak(reply.trim().ifBlank { "Okay." })
    }

    /**
     * A heartbeat coroutine keeps speaking while ProjectBuilder.build runs and is cancelled on
     * both the success and error paths. The summary is stored as a user turn so that follow-up
     * questions can refer to the build. CancellationException is rethrown so that stop cancels
     * quietly instead of producing the error speech.
     */
    private suspend fun runDevTask(task: String) {
        val s = settings ?: return
        val ctx = appContext ?: return
        ui?.log("build→ $task")
        ui?.speak("Okay, let me build that on your phone.")
        // Periodic spoken acks while the build runs.
        val heartbeat = scope.launch { runDevTaskHeartbeat() }
        try {
            val gw = GatewayClient(s.gatewayUrl, s.apiKey, 300)
            val summary = ProjectBuilder.build(ctx, gw, s.model, task)
            heartbeat.cancel()
            remember("user", "Project built: $summary")
            ui?.log("build← $summary")
            ui?.speak(summary)
        } catch (e: Exception) {
            heartbeat.cancel()
            if (e is CancellationException) throw e  // stopped: nothing more is said
            ui?.log("✖ build error: ${e.message}")
            ui?.speak("I couldn't build that just now.")
        }
    }

    // Lightweight sysadmin mode: run a shell command in the projects folder
    // and tell the user what happened. No gateway call —
    // it's direct, like a terminal the voice can drive.
    private suspend fun runShellTask(cmd: String) {
        // Runs without a gateway call, in the projects root, capturing every output line. Memory
        // gets the exit code plus the first 1500 chars of output. Speech gets the exit code if
        // output is blank, the last 180 chars prefixed with "Done." if output is longer than 180
        // (e.g. a 500-char output speaks chars 320–499), and otherwise the whole output.
        val ctx = appContext ?: return
        val root = ProjectBuilder.projectsRoot(ctx)
        ui?.log("${Shell.prompt(root)} $ $cmd")
        // Capture every line for the summary.
        val captured = StringBuilder()
        val code = Shell.run(root, cmd, shellTaskLineHandler(captured))
        val output = captured.toString().trim()
        remember(
            "user",
            "Output of `" + cmd + "` (exit " + code + "):\n" + output.take(1500)
        )
        val spoken = when {
            output.isBlank() -> "Done, exit code $code."
            output.length > 180 -> "Done. " + output.takeLast(180)
            else -> output
        }
        ui?.speak(spoken)
    }

    /**
     * Takes everything from the first '{' to the last '}', so prose around the object is ignored;
     * e.g. `Sure! {"flashlight":true}` parses. No braces, or invalid JSON between them, returns
     * null, which sends dispatchQuick down the plain-text path.
     */
    private fun parseQuick(reply: String): JSONObject? {
        val s = reply.indexOf('{'); val e = reply.lastIndexOf('}')
        if (s < 0 || e <= s) return null
        return try { JSONObject(reply.substring(s, e + 1)) } catch (_: Exception) { null }
    }

    /**
     * Application context saved by attach; a null value makes every context-dependent path return
     * early or fall back to speech.
     */
    @SuppressLint("StaticFieldLeak")
    internal var appContext: Context? = null

    /** Photo analysis: run the vision model over an image. */
    fun submitPhoto(base64: String) {
        // Refuses while anything else is running, and sets RUNNING before launching so concurrent
        // calls can't both start.
        if (state != State.IDLE) { ui?.speak("Working on something, try again in a moment."); return }
        state = State.RUNNING
        scope.launch {
            com.galnono.voice.agent.submitPhoto(base64)
            ui?.finished()
        }
    }

    // Rotating spoken acknowledgements for slow tasks.
    internal var ackIndex = 0
    /**
     * Cycled by the ack timer in quickCommand; ackIndex persists across commands, so consecutive
     * slow requests hear different phrases.
     */
    internal val ACKS = arrayOf("Got it.", "Sure.", "On it.", "Okay.", "Let me check.", "One sec.", "Yep.")

    /**
     * Needs the live accessibility service instance; without it the user is told to enable it and
     * nothing runs. The message array starts with the system prompt plus phone notes and the task,
     * and runLoop appends to it and trims it on every step.
     */
    internal suspend fun runScreenGoal(goal: String) {
        val svc = LarzAccessibilityService.instance
        if (svc == null) {
            ui?.speak("Please turn on Larz Voice control in Accessibility settings first.")
            return
        }
        val s = settings ?: return
        val gw = GatewayClient(s.gatewayUrl, s.apiKey)
        val sysPrompt = SYSTEM_PROMPT + (appContext?.let { PhoneContext.systemContext(it) } ?: "")
        val messages = JSONArray().apply {
            put(GatewayClient.textMessage("system", sysPrompt))
            put(GatewayClient.textMessage("user", "Task: $goal"))
        }
        ui?.log("▶ $goal")
        runLoop(svc, gw, messages, s)
    }

    /**
     * Each step checks for cancellation, dumps the screen, optionally attaches a screenshot or OCR
     * text, sends one user turn carrying the previous action's result, and appends the model's
     * reply. It then parses and speaks one action, gates it on confirmation, executes it and
     * stores a feedback line for the next turn. The loop ends on done, an unparsable reply, a
     * declined confirmation, cancellation, or after MAX_STEPS.
     */
    private suspend fun runLoop(svc: LarzAccessibilityService, gw: GatewayClient, messages: JSONArray, s: Settings) {
        var lastResult = ""
        var forceVision = false
        var step = 0
        while (step < MAX_STEPS) {
            // Lets stop take effect between steps even when the step itself never suspends.
            currentCoroutineContext().ensureActive()
            val obs = svc.dumpScreen()
            // A screenshot is attached when asked, or automatically when the
            // accessibility dump is sparse (likely a visual/canvas screen) — the
            // vision pass recovers the text AND coordinates there.
            val useVision = forceVision || isSparse(obs)
            // A screenshot is captured only when vision is in use; otherwise shot stays null and
            // the text model is used.
            val shot = if (useVision) svc.screenshot() else null
            var ocrText = ""
            // A sparse screen also gets OCR text even without vision; an already captured shot is
            // reused to avoid a second capture, and the text is capped at 500 chars.
            if (isSparse(obs)) {
                // Always try OCR as fallback text source for sparse screens
                val ocrShot = shot ?: svc.screenshot()
                if (ocrShot != null) {
                    val bytes = Base64.decode(ocrShot.base64, Base64.NO_WRAP)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bmp != null) ocrText = OcrHelper.extractText(bmp).take(500)
                }
            }
            val prefix = if (lastResult.isNotEmpty()) "$lastResult\n\n" else ""
            val ocrSection = if (ocrText.isNotEmpty()) "\n\nOCR text visible on screen:\n$ocrText" else ""
            // Example turn: "Last action (tap) succeeded.\n\nStep 3. Current
            // screen:\n…dump…\n\nReply with exactly ONE JSON action."
            val turn = "${prefix}Step ${step + 1}. Current screen:\n$obs$ocrSection\n\nReply with exactly ONE JSON action."
            if (shot != null) messages.put(GatewayClient.visionMessage(turn, shot.base64))
            else messages.put(GatewayClient.textMessage("user", turn))
            trimMessages(messages)
            ui?.status("Thinking… (step ${step + 1})")
            // The vision model is chosen only when an image is actually attached this step.
            val modelName = if (shot != null) s.visionModel else s.model
            ui?.log("think: model=$modelName${if (shot != null) " (vision)" else ""}, ${messages.length()} msgs")
            val reply = gw.chat(messages, modelName)
            // The assistant reply is appended before parsing so that the conversation stays in
            // user/assistant order even when the action fails.
            messages.put(GatewayClient.textMessage("assistant", reply))

            val action = Action.fromReply(reply) ?: run {
                ui?.log("✖ no action in reply: ${reply.take(120)}")
                ui?.speak("I got confused, stopping.")
                return
            }
            ui?.log("• step ${step + 1}: ${action.type}  ${action.json}")
            // The model's say text is spoken first, with narrate as the fallback, so progress is
            // heard before any confirmation question.
            ui?.speak(action.say.ifBlank { narrate(action) })

            // Confirmation gate for sensitive or model-flagged actions
            if (action.confirm || isSensitive(action)) {
                val q = if (action.say.isNotBlank()) action.say else "Should I ${action.type}?"
                ui?.speak("$q Say yes or no.")
                ui?.status("Waiting for yes / no")
                val answer = awaitUser()
                if (!isYes(answer)) {
                    ui?.log("✖ cancelled by user")
                    ui?.speak("Okay, cancelled.")
                    return
                }
            }

            // Vision forced by a screenshot action lasts one step only; it is cleared before the
            // action runs and set again only by another screenshot action.
            forceVision = false
            lastResult = when (action.type) {
                "done" -> {
                    val summary = action.s("summary", "Done.")
                    ui?.log("✔ $summary"); ui?.speak(summary); return
                }
                "tap" -> {
                    // Element id wins over coordinates. x and y are scaled from image pixels when
                    // a screenshot went with this step, and used as device pixels otherwise; a tap
                    // with neither counts as a failure.
                    val ok = when {
                        action.hasInt("id") -> svc.tapId(action.i("id"))
                        action.hasInt("x") && action.hasInt("y") ->
                            if (shot != null) svc.tapImage(action.i("x"), action.i("y"), shot.width, shot.height)
                            else svc.tapAt(action.i("x"), action.i("y"))
                        else -> false
                    }
                    result(ok, "tap")
                }
                "input_text" -> result(svc.setFocusedText(action.s("text")), "input_text")
                "swipe", "scroll" -> result(svc.swipeDir(action.s("direction", "up")), action.type)
                "global" -> result(svc.global(action.s("name")), "global:${action.s("name")}")
                "open_app" -> result(svc.openApp(action.s("app", action.s("package"))), "open_app")
                "screenshot" -> { forceVision = true; "" }
                "remember" -> {
                    appContext?.let { PhoneContext.appendMemory(it, action.s("note")) }
                    "Saved that to memory."
                }
                "ask_user" -> {
                    val q = action.s("question", "What should I do?")
                    ui?.speak(q); ui?.status("Listening for your answer")
                    // The answer is fed back to the model as the next turn's result line, so the
                    // loop continues instead of ending.
                    val ans = awaitUser()
                    "User answered: $ans"
                }
                "wait" -> { delay(action.i("ms", 600).coerceIn(100, 5000).toLong()); "" }
                else -> { ui?.log("? unsupported: ${action.type}"); "That action isn't supported. Use one of the documented actions." }
            }
            // Reached only by non-terminal actions: done, confusion and a declined confirmation
            // all return before this point.
            delay(STEP_PAUSE); step++
        }
        // Reached only when all MAX_STEPS iterations ran without a done action.
        ui?.speak("That took too many steps, so I stopped."); ui?.log("✖ max steps reached")
    }

    /**
     * Publishes a fresh deferred and switches to AWAIT_INPUT so submit treats the next utterance
     * as the answer; the finally block clears the slot and returns to RUNNING even when the wait
     * is cancelled.
     */
    private suspend fun awaitUser(): String {
        val deferred = CompletableDeferred<String>()
        userInput = deferred; state = State.AWAIT_INPUT
        try { return deferred.await() } finally { userInput = null; state = State.RUNNING }
    }

    /**
     * Spoken fallback used only when the model left say blank; open_app uses the app or package
     * field, or "the app" when both are empty.
     */
    private fun narrate(a: Action) = when (a.type) {
        "open_app" -> "Opening ${a.s("app", a.s("package")).ifBlank { "the app" }}."
        "global" -> when (a.s("name")) {
            "back" -> "Going back."; "home" -> "Going to the home screen."
            "recents" -> "Opening recent apps."; "notifications" -> "Checking notifications."
            else -> "Okay."
        }
        "screenshot" -> "Let me take a look at the screen."
        "scroll", "swipe" -> "Scrolling."
        "wait" -> "One moment."; "input_text" -> "Typing that in."; "tap" -> "Tapping that."
        else -> "Working on it."
    }

    /**
     * Logs the outcome and returns the line prepended to the next turn, so the model learns
     * whether its last action worked.
     */
    private fun result(ok: Boolean, label: String): String {
        ui?.log(if (ok) "  ✓ $label" else "  ✗ $label failed")
        return if (ok) "Last action ($label) succeeded." else "Last action ($label) FAILED — try another way."
    }

    // Only attach a screenshot when the accessibility dump is genuinely unreadable
    // (empty window, or almost no text nodes — canvas/WebView/game screens). Otherwise
    // stick to the cheap text dump so capable text models drive the phone well.
    private fun isSparse(obs: String): Boolean {
        // Explicit empty-window markers count as sparse; otherwise lines starting with "["
        // (element lines in the screen format) are counted, and fewer than 3 means sparse, e.g. a
        // dump listing only two elements.
        if (obs.contains("no active window") || obs.contains("no readable elements")) return true
        val textNodes = obs.lineSequence().count { it.startsWith("[") }
        return textNodes < 3
    }

    // Keep context bounded: never send more than the system prompt + `keep`
    // recent messages to the gateway, so earlier screenshots aren't resent every turn.
    private fun trimMessages(messages: JSONArray, keep: Int = 10) {
        // With keep = 10, at most 11 messages remain: the system prompt plus the 10 newest. Index
        // 1 is removed repeatedly, so the oldest turns and their screenshots go first.
        while (messages.length() > keep + 1) messages.remove(1)   // index 0 = system prompt
        // Keep the history starting from a user message for a sane conversation.
        if (messages.length() > 1 && messages.getJSONObject(1).optString("role") == "assistant") {
            // If trimming left an assistant reply first after the system prompt, it is dropped
            // too, e.g. 12 messages become 11 and then 10.
            messages.remove(1)
        }
    }

    // Hard safety net independent of the model
    private fun isSensitive(a: Action): Boolean {
        // Matches against the whole serialized action, so keys, values and the say text all count.
        val blob = a.json.toString()
        return SENSITIVE.containsMatchIn(blob)
    }
    /**
     * Whole-word and case-insensitive; bare "send" or "remove" anywhere in the action is enough to
     * require confirmation.
     */
    private val SENSITIVE = Regex("\\b(pay|payment|transfer|send money|send|buy|purchase|order|checkout|delete|remove|uninstall|password|bank|withdraw)\\b", RegexOption.IGNORE_CASE)
    /**
     * Word boundaries let "okay" or "do it" match inside longer replies, while words such as
     * "yesterday" do not match "yes".
     */
    private val YES = Regex("\\b(yes|yeah|yep|yup|sure|ok|okay|go ahead|do it|confirm|correct|affirmative|please do)\\b", RegexOption.IGNORE_CASE)
    private fun isYes(text: String) = YES.containsMatchIn(text)

    // Quick routing: short quick queries -> fast; complex coding/explanation -> smart/coder
    internal fun classifyModel(text: String, default: String): String {
        val lower = text.lowercase()
        // Complex coding tasks — use coder model
        if (Regex("\\b(write|build|code|create|program|script|debug|function|class|fix|algorithm)\\b").containsMatchIn(lower))
            return "drlarz-coder"
        // Complex questions needing reasoning — use smart
        if (text.length > 180 || Regex("\\b(explain|analyze|compare|difference|best way|recommend|should i|think about)\\b").containsMatchIn(lower))
            return "drlarz-smart"
        // Short snappy queries — fast
        if (text.length < 70) return "drlarz-fast"
        return default // medium complexity — use user's chosen model
    }

    /**
     * Defines the action vocabulary that runLoop's when handles and that Action.fromReply parses;
     * adding an action here requires a matching branch there, or it falls into the unsupported
     * branch.
     */
    private const val SYSTEM_PROMPT = """You are Larz Voice, an assistant that operates the user's Android phone for them.
You work in a loop: each turn you get the current screen as a list of elements, and
you reply with exactly ONE JSON action. After it runs, you get the new screen, and so on.

Screen format: each line is "[id] Role "text" desc="..." clickable editable @x,y".
Coordinates are device pixels. Prefer acting by element id when possible.
Sometimes you get a screenshot instead — then return x,y in the IMAGE's pixels.

Reply with ONE JSON object only (no prose, no code fences). Allowed actions:
  {"action":"tap","id":<id>}                      // tap an element by id
  {"action":"tap","x":<px>,"y":<px>}              // tap a coordinate
  {"action":"input_text","text":"..."}           // type into the focused field (tap it first)
  {"action":"swipe","direction":"up|down|left|right"}
  {"action":"scroll","direction":"up|down"}
  {"action":"global","name":"back|home|recents|notifications"}
  {"action":"open_app","app":"<app name or package>"}
  {"action":"wait","ms":<n>}
  {"action":"screenshot"}                         // ask to see a screenshot next turn
  {"action":"ask_user","question":"..."}          // ask the user something, then continue
  {"action":"remember","note":"..."}              // save a useful fact/how-to for next time
  {"action":"done","summary":"..."}               // finished; summary is spoken aloud

REQUIRED on EVERY action:
  "say":"a short, natural, first-person sentence saying what you're doing RIGHT NOW"
         // e.g. "Opening WhatsApp.", "Tapping the search box.", "Typing your message.",
         // "Scrolling down to find it.", "Almost there." This is spoken aloud every
         // single step so the user always hears progress and never thinks it froze.
Optional:
  "confirm":true                  // REQUIRE a spoken yes before doing it

Rules:
- You are given NOTES about this phone and a list of INSTALLED APPS below. USE THEM.
  To open an app, immediately use open_app with its package name — never wander the
  launcher or app drawer hunting for it. If a note says how to do a task, follow it.
- One action per turn. Think step by step; don't guess far ahead.
- If you've taken several steps without progress, STOP and use ask_user or done with a
  short explanation instead of wandering. Don't burn steps exploring.
- ALWAYS include "say" — never act silently. Talk the user through it like a helpful
  person narrating what they're tapping, typing, and opening as they go.
- ALWAYS set "confirm":true for anything that sends a message, makes a payment,
  buys, deletes, or is hard to undo.
- Keep "say" and "summary" short and conversational — they are read aloud (no markdown,
  no URLs, spell out as a person would speak).
- When the task is complete, return a single "done" with a one-sentence summary.
- When you discover a non-obvious way to do something on THIS phone (which app or
  buttons to use), use "remember" to save it so next time is instant.
- If you are stuck or a field needs the user's words, use "ask_user"."""
}
