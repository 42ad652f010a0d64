// Stand-in for Firebase Authentication, which no registry here serves and which is a sign-in
// service that is not rebuilt: signInAnonymously() at once succeeds with a local anonymous user.
// Only the members that the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val isAnonymous: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString(), isAnonymous = true)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
