// Stand-in for Cloud Firestore (not served here): an in-memory document store of this process,
// with the members the app calls. Each call does its work at once and hands back a completed
// Task. The store starts from seed.json beside this file; resetForTest() puts it back there.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.lang.reflect.Modifier

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    // collection -> document id -> fields, documents in the order they were created; guarded by this
    private val collections = HashMap<String, LinkedHashMap<String, HashMap<String, Any?>>>()

    init {
        loadSeed()
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** A copy of the document's fields, or null when there is no such document. */
    @Synchronized
    internal fun read(collection: String, id: String): HashMap<String, Any?>? =
        collections[collection]?.get(id)?.let { copy(it) }

    /** Copies of all documents of the collection, by id. */
    @Synchronized
    internal fun readAll(collection: String): Map<String, HashMap<String, Any?>> =
        collections[collection].orEmpty().mapValues { copy(it.value) }

    /** The top-level fields of data (a map, or an object's fields) replace the document's; a missing document is created. */
    @Synchronized
    internal fun write(collection: String, id: String, data: Any) {
        collections.getOrPut(collection) { LinkedHashMap() }.getOrPut(id) { HashMap() }.putAll(copy(data))
    }

    @Synchronized
    internal fun delete(collection: String, id: String) {
        collections[collection]?.remove(id)
    }

    // seed.json: {"documents": {"collection/id": {fields}, ...}}
    private fun loadSeed() {
        val seed = FirebaseFirestore::class.java.getResourceAsStream("seed.json")!!.reader().use { JsonParser.parseReader(it) }
        for ((path, fields) in seed.asJsonObject.getAsJsonObject("documents").entrySet()) {
            write(path.substringBefore('/'), path.substringAfter('/'), fields)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Empties the store and loads the seed again, so that each test starts from the same data. */
        @JvmStatic
        fun resetForTest() = synchronized(instance) {
            instance.collections.clear()
            instance.loadSeed()
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun copy(data: Any): HashMap<String, Any?> = plain(data) as HashMap<String, Any?>

/**
 * The store's own form of a value, always a fresh copy: HashMap, ArrayList, String, Boolean,
 * Integer (Long beyond its range), Double, Timestamp or null. Parsed JSON is taken the same way. An
 * object is taken field by field, and a null field marked @ServerTimestamp gets the time of the write.
 */
internal fun plain(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Timestamp, is Double -> value
    is Float -> value.toDouble()
    is Number -> value.toLong().let { if (it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) it.toInt() else it }
    is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to plain(it.value) }
    is Iterable<*> -> value.mapTo(ArrayList<Any?>()) { plain(it) }
    is JsonNull -> null
    is JsonPrimitive -> when {
        value.isBoolean -> value.asBoolean
        value.isString -> value.asString
        else -> value.asString.toLongOrNull()?.let { plain(it) } ?: value.asDouble
    }
    is JsonObject -> value.entrySet().associateTo(HashMap<String, Any?>()) { it.key to plain(it.value) }
    else -> value.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) || it.isSynthetic }
        .associateTo(HashMap<String, Any?>()) {
            it.isAccessible = true
            it.name to plain(it.get(value) ?: if (it.isAnnotationPresent(ServerTimestamp::class.java)) Timestamp.now() else null)
        }
}

/** The store keeps nothing on disk, whatever the settings say. */
class FirebaseFirestoreSettings private constructor(private val persistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean): Builder = apply { persistenceEnabled = enabled }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

/** Merge is the only option here: set() writes the given top-level fields over the document's. */
class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** A field that the store sets to the time of the write when an object is written with it null. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ServerTimestamp
