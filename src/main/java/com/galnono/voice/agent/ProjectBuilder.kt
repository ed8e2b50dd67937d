/*
 * Asks a chat model through the gateway to design a project as one JSON object. It then writes the
 * listed files into a named subfolder of the projects directory under external app storage. It
 * returns a sentence to be spoken back. extractJson cuts the object out of the reply, and build
 * sanitises the folder name and each path before writing.
 */
package com.galnono.voice.agent

import android.content.Context
import com.galnono.voice.net.GatewayClient
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds whole folders from a request. Everything is written to a real, persistent folder on the
 * phone under the app's external files directory.
 */
object ProjectBuilder {

    fun projectsRoot(ctx: Context): File =
        File(ctx.getExternalFilesDir(null), "LarzProjects").apply { mkdirs() }

    private const val BUILD_PROMPT = """You are Dr Larz creating a project on the user's phone. Design exactly what they ask. Respond with ONLY this JSON (no markdown, no code fences):
{"folder":"<short_folder_name>","files":[{"path":"<relative/path.ext>","content":"<the FULL file text>"}],"say":"<one short spoken sentence about what you made>"}
Include every file needed with complete contents. Keep it minimal and correct."""

    suspend fun build(ctx: Context, gw: GatewayClient, model: String, task: String): String {
        val msgs = JSONArray().apply {
            put(GatewayClient.textMessage("system", BUILD_PROMPT))
            put(GatewayClient.textMessage("user", task))
        }
        val response = gw.chat(msgs, model)
        val json = extractJson(response) ?: return "I couldn't design that project — try saying it differently."

        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my app!" becomes "my_app_".
        val folderName = json.optString("folder", "project").ifBlank { "project" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val root = File(projectsRoot(ctx), folderName)
        root.mkdirs()

        val files = json.optJSONArray("files") ?: JSONArray()
        var written = 0
        val created = mutableListOf<String>()   // relative paths of the written files
        for (i in 0 until files.length()) {
            val f = files.optJSONObject(i) ?: continue
            val rel = f.optString("path").trim().trimStart('/')
            // Blank paths and any path containing ".." are skipped; leading slashes were stripped
            // above, so each file lands under root.
            if (rel.isBlank() || rel.contains("..")) continue
            val out = File(root, rel)
            out.parentFile?.mkdirs()
            out.writeText(f.optString("content"))
            written++
            created.add(rel)
        }

        val say = json.optString("say").ifBlank { "Done." }
        // The reply joins the model's "say" sentence with a file count and the relative paths,
        // e.g. "… with 2 files: a.py, b.txt."
        return if (written == 0) "$say But no files were written."
        else "$say I created the folder \"$folderName\" (directly in the projects folder) with $written file${if (written == 1) "" else "s"}: ${created.joinToString(", ")}."
    }

    /** Pulls the first JSON object out of a model reply (tolerates stray prose/fences). */
    private fun extractJson(text: String): JSONObject? {
        // Spans the first '{' to the last '}', dropping prose or fences around the object; no
        // braces or a failed parse yields null.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try { JSONObject(text.substring(start, end + 1)) } catch (e: Exception) { null }
    }
}
