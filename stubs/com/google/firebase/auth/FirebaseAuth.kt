// Stand-in for Firebase Authentication (a sign-in service, not served here): signing in with a
// credential makes the account it carries the current user of this process, until signOut().
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        currentUser = credential.user
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?
)

/** The account signing in, as the sign-in screen (or a test) hands it over. */
class AuthCredential(uid: String, displayName: String?, email: String?, photoUrl: Uri?) {
    internal val user = FirebaseUser(uid, displayName, email, photoUrl)
}

/** The outcome of a sign-in that succeeded; nothing reads it here. */
class AuthResult internal constructor()
