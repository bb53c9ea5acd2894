/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the registry
 * does not serve. A sign-in service is not rebuilt: accounts live in this process's memory only,
 * with the members the app calls. Nothing is seeded.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email)) {
            return Tasks.forException(IllegalStateException("The email address is already in use by another account."))
        }
        val account = Account(FirebaseUser(UUID.randomUUID().toString(), email), password)
        accounts[email] = account
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
            ?: return Tasks.forException(IllegalArgumentException("There is no user record corresponding to this identifier."))
        if (account.password != password) {
            return Tasks.forException(IllegalArgumentException("The password is invalid."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    /** No mail leaves this stand-in: it answers as the service does, by whether the account exists. */
    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.containsKey(email)) Tasks.forResult(null)
        else Tasks.forException(IllegalArgumentException("There is no user record corresponding to this identifier."))

    fun signOut() {
        currentUser = null
    }

    companion object {
        @JvmStatic
        val instance = FirebaseAuth()
    }
}
