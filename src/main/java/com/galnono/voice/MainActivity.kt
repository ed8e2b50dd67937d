package com.galnono.voice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.galnono.voice.agent.AgentController
import com.galnono.voice.data.Settings
import java.io.ByteArrayOutputStream

/** The app's screen: transcript, utterance field, settings; it is the agent's Ui. */
class MainActivity : Activity(), AgentController.Ui {
    private lateinit var settings: Settings
    private lateinit var status: TextView
    private lateinit var transcript: TextView
    private lateinit var scroll: ScrollView
    private lateinit var utterance: EditText
    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        settings = Settings(this)
        status = findViewById(R.id.status)
        transcript = findViewById(R.id.transcript)
        scroll = findViewById(R.id.scroll)
        utterance = findViewById(R.id.utterance)
        val gatewayUrl = findViewById<EditText>(R.id.gateway_url).apply { setText(settings.gatewayUrl) }
        val apiKey = findViewById<EditText>(R.id.api_key).apply { setText(settings.apiKey) }
        val model = findViewById<EditText>(R.id.model).apply { setText(settings.model) }
        val visionModel = findViewById<EditText>(R.id.vision_model).apply { setText(settings.visionModel) }
        findViewById<View>(R.id.save).setOnClickListener {
            settings.gatewayUrl = gatewayUrl.text.toString()
            settings.apiKey = apiKey.text.toString()
            settings.model = model.text.toString()
            settings.visionModel = visionModel.text.toString()
            status(getString(R.string.saved))
        }
        findViewById<View>(R.id.send).setOnClickListener {
            utter(utterance.text.toString())
            utterance.setText("")
        }
        findViewById<View>(R.id.mic).setOnClickListener {
            startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQ_SPEECH)
        }
        findViewById<View>(R.id.photo).setOnClickListener {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_PHOTO)
        }
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.setSpeechRate(settings.speechRate) }
        AgentController.attach(this, this)
        if (savedInstanceState == null) requestPermissions(PERMISSIONS, REQ_PERMISSIONS)
    }

    override fun onDestroy() {
        AgentController.detach(this)
        tts?.shutdown()
        super.onDestroy()
    }

    /** "stop" stops the agent; anything else goes to it. */
    private fun utter(text: String) {
        if (text.trim().equals("stop", ignoreCase = true)) AgentController.stop() else AgentController.submit(text)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQ_SPEECH -> data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let(::utter)
            @Suppress("DEPRECATION")
            REQ_PHOTO -> (data.extras?.get("data") as? Bitmap)?.let { photo ->
                val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                AgentController.submitPhoto(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
            }
        }
    }

    // ---- AgentController.Ui: called from any thread, views are touched on the main thread ----
    override fun speak(text: String) {
        speakChunk(text)
        log("Larz: $text")
    }

    override fun speakChunk(sentence: String) {
        tts?.speak(sentence, TextToSpeech.QUEUE_ADD, null, sentence.hashCode().toString())
    }

    override fun streamStart() = append("Larz: ")
    override fun streamChunk(chunk: String) = append(chunk)
    override fun streamEnd(fullText: String) = append("\n")
    override fun log(line: String) = append("$line\n")
    override fun status(s: String) = runOnUiThread { status.text = s }
    override fun finished() = status(getString(R.string.ready))

    private fun append(text: String) = runOnUiThread {
        transcript.append(text)
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private companion object {
        const val REQ_PERMISSIONS = 1
        const val REQ_SPEECH = 2
        const val REQ_PHOTO = 3
        val PERMISSIONS = arrayOf(
            Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS,
        )
    }
}
