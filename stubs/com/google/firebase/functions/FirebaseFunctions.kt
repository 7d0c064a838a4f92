// Stand-in for Cloud Functions for Firebase (its client, not served here): a callable of the app's
// back end (Callables) runs at once in the calling thread and its Task is handed back completed;
// an unknown name or a failing callable fails the Task.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> =
        try {
            Tasks.forResult(HttpsCallableResult(Callables.call(name, data as Map<*, *>)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}

/** data is a plain HashMap, as the service's answer is. */
class HttpsCallableResult internal constructor(val data: Any?)
