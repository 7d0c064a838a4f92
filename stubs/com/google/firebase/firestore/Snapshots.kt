// Stand-in for Cloud Firestore's snapshots (not served here): a copy of a document as it was read,
// with HashMap, ArrayList, Integer and Long values; toObject fills a class from it through Gson.
package com.google.firebase.firestore

import com.google.gson.Gson

private val gson = Gson()

class DocumentSnapshot internal constructor(private val data: HashMap<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun <T> toObject(valueType: Class<T>): T? = data?.let { gson.fromJson(gson.toJsonTree(it), valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
