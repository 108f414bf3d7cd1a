// Stand-in for Google Play services' Tasks, which no registry here serves: a task that has already
// completed with a result or a failure. Its listeners run on the main thread, posted to the main
// Looper as Play services does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(private val result: T?, private val failure: Exception? = null) {
  fun addOnCompleteListener(listener: (Task<T>) -> Unit) = post { listener(this) }

  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(listener: (T) -> Unit) = post { if (failure == null) listener(result as T) }

  fun addOnFailureListener(listener: (Exception) -> Unit) = post { failure?.let(listener) }

  private fun post(call: () -> Unit): Task<T> {
    Handler(Looper.getMainLooper()).post(call)
    return this
  }
}
