// Stand-in for Cloud Firestore's references and queries (not served here): each get() or set()
// works on the in-memory store at once and hands back a completed Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val name: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, name, documentPath)

    fun whereEqualTo(field: String, value: Any?): Query = Query(db, name, field, value)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    private val id: String
) {
    fun get(): Task<DocumentSnapshot> = done { DocumentSnapshot(db.read(collection, id)) }

    fun set(data: Any, options: SetOptions): Task<Void?> = done<Void?> {
        db.write(collection, id, data)
        null
    }
}

class Query internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    private val field: String,
    private val value: Any?
) {
    fun get(): Task<QuerySnapshot> = done {
        QuerySnapshot(db.readAll(collection).values.filter { it[field] == plain(value) }.map { DocumentSnapshot(it) })
    }
}

private fun <T> done(work: () -> T): Task<T> =
    try {
        Tasks.forResult(work())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
