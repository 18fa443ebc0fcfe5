// Stand-in for Firebase Auth (a sign-in service), plain: the signed-in account is the e-mail in the
// system property `firebase.user` (read at each use); unset or empty means signed out.
package com.google.firebase.auth

import java.util.UUID

class FirebaseAuth internal constructor() {
    val currentUser: FirebaseUser?
        get() = System.getProperty("firebase.user")?.takeIf { it.isNotEmpty() }?.let { FirebaseUser(it) }

    internal companion object {
        val instance = FirebaseAuth()
    }
}

class FirebaseUser internal constructor(val email: String?) {
    /** Stable id derived from the e-mail (32 hex digits). */
    val uid: String = UUID.nameUUIDFromBytes(email.orEmpty().toByteArray(Charsets.UTF_8)).toString().replace("-", "")
}
