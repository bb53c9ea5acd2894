/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which the registry does
 * not serve: a small document store in this process's memory, with the members the app calls and
 * set() to write a document. Nothing is seeded.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    internal val documents = ConcurrentHashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        @JvmStatic
        val instance = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(db.documents[path]))

    fun set(data: Map<String, Any?>): Task<Void> {
        db.documents[path] = HashMap(data)
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getBoolean(field: String) = data?.get(field) as? Boolean

    fun getLong(field: String) = (data?.get(field) as? Number)?.toLong()
}
