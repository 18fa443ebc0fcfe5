// Stand-in for Firebase's Kotlin entry point: the object that the auth, firestore and storage stand-ins extend.
package com.google.firebase.ktx

object Firebase
