// Stand-in for com.google.firebase.Timestamp (Cloud Firestore's point in time, not in the served
// firebase-common): seconds and nanoseconds since the epoch, held in plain fields so that Gson
// writes and reads it back unchanged.
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) {
    private val seconds: Long = Math.floorDiv(date.time, 1000L)
    private val nanoseconds: Int = Math.floorMod(date.time, 1000L).toInt() * 1_000_000

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    companion object {
        @JvmStatic
        fun now(): Timestamp = Timestamp(Date())
    }
}
