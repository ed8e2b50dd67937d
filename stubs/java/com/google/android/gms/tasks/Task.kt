// Stand-in for Google Play services' Task, which can't be had here: only the members that the app
// calls, over a CompletableFuture. Listeners run on the thread that completes the work.
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

class Task<T>(private val future: CompletableFuture<T>) {
    /**
     * If the future has already finished, this listener runs at once on the adding thread; Play
     * services would post it to the main thread.
     */
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { future.thenAccept(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        future.exceptionally { e ->
            val cause = if (e is CompletionException) e.cause ?: e else e
            listener(cause as? Exception ?: Exception(cause))
            null
        }
    }
}
