/*
 * Drives the app end to end inside Robolectric. Construction first creates and resumes
 * MainActivity and starts both services. It then registers the SMS binder and saves the gateway
 * URL through the settings views, so every later call meets a configured gateway. type and photo
 * push input through the real views and then call await. await advances the main looper until
 * AgentController leaves RUNNING, and transcript and status read back what the screen shows.
 */
package com.galnono.voice

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.internal.telephony.ISms
import com.galnono.voice.a11y.LarzAccessibilityService
import com.galnono.voice.agent.AgentController
import com.galnono.voice.service.LarzNotificationListener
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** The app as a user and the system drive it under Robolectric: MainActivity started, the
 *  accessibility service and the notification listener connected as for services turned on. */
class Phone(gatewayUrl: String, private val realMsPerTick: Long = 10) {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val a11y: LarzAccessibilityService = Robolectric.setupService(LarzAccessibilityService::class.java).also {
        // setupService only creates the service; the connection callback, which the system makes
        // when the service is switched on, is not public, so it is invoked by reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }
    private val listener = Robolectric.setupService(LarzNotificationListener::class.java)

    init {
        addSmsService()
        activity.findViewById<EditText>(R.id.gateway_url).setText(gatewayUrl)
        // Clicking Save runs the activity's own save handler, so the URL is stored as a user would
        // store it.
        activity.findViewById<View>(R.id.save).performClick()
    }

    val transcript: String get() = activity.findViewById<TextView>(R.id.transcript).text.toString()
    val status: String get() = activity.findViewById<TextView>(R.id.status).text.toString()

    /** Types the line into the utterance field, presses Send and waits for the agent. */
    fun type(line: String, onTick: () -> Unit = {}) {
        activity.findViewById<EditText>(R.id.utterance).setText(line)
        activity.findViewById<View>(R.id.send).performClick()
        await(onTick)
    }

    /** Answers the camera's request, started by the Photo button, with this picture. */
    fun photo(picture: Bitmap, onTick: () -> Unit = {}) {
        activity.findViewById<View>(R.id.photo).performClick()
        // Robolectric records the camera intent instead of launching it, and that same intent is
        // handed back with the result so the activity can match it to its request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("data", picture))
        await(onTick)
    }

    /** Posts a notification as the app of that package. */
    fun notify(pkg: String, title: String, text: String) {
        val n = Notification.Builder(activity, "any").setContentTitle(title).setContentText(text).build()
        // The package name is also given as the op package; id is always 1 and post time 0, so two
        // notices from one app differ only in their text.
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0))
    }

    /** Runs the main thread, its clock going 10 ms a tick, until the agent is idle or waits for input. */
    fun await(onTick: () -> Unit = {}) {
        // The deadline is real wall-clock time: after two minutes await returns even if the agent
        // is still RUNNING.
        val deadline = System.currentTimeMillis() + 120_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            onTick()
            // The state is checked only after a tick, so work posted by a click gets one 10 ms
            // turn of the looper before await may return.
            if (AgentController.state != AgentController.State.RUNNING) return
            // The real sleep lets background threads such as network calls progress; with the
            // default of 10, each tick of virtual time costs about 10 ms of real time.
            Thread.sleep(realMsPerTick)
        } while (System.currentTimeMillis() < deadline)
    }
}

/** The phone's SMS service, missing under Robolectric, that SmsManager.divideMessage asks for the subscription. */
fun addSmsService() =
    ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDeepProxy(ISms::class.java))
