// Stand-in for the Algolia search client: the user-search index, kept in step with the Firebase
// stand-in's Firestore profiles and searched in memory.
package com.algolia.search.saas

import android.os.Handler
import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.json.JSONObject

class AlgoliaException(message: String?) : Exception(message)

interface CompletionHandler {
    fun requestCompleted(jsonObject: JSONObject?, error: AlgoliaException?)
}

class Query(internal val text: String) {
    internal var retrievedAttributes: List<String>? = null
    internal var hitsLimit = 20

    fun setAttributesToRetrieve(vararg attributes: String): Query {
        retrievedAttributes = attributes.toList()
        return this
    }

    fun setHitsPerPage(hitsPerPage: Int?): Query {
        hitsLimit = hitsPerPage ?: 20
        return this
    }
}

class Client(applicationID: String, apiKey: String) {
    fun getIndex(indexName: String) = Index(indexName)
}

class Index internal constructor(val indexName: String) {

    companion object {
        /** Each index and the Firestore collection whose documents it holds. */
        private val SYNCED_COLLECTIONS = mapOf("tgs-union-live" to "profiles")
        private val RECORD_ATTRIBUTES = listOf("name", "email", "username", "photo", "verified")
        private val SEARCHABLE_ATTRIBUTES = listOf("name", "username", "email")
    }

    /**
     * Answers `{"hits": [...]}` with the records whose searchable attributes contain the query
     * text, ignoring case, on the main looper.
     */
    fun searchAsync(query: Query, completionHandler: CompletionHandler) {
        val collection = SYNCED_COLLECTIONS[indexName]
        if (collection == null) {
            Handler(Looper.getMainLooper()).post {
                completionHandler.requestCompleted(null, AlgoliaException("Index $indexName does not exist"))
            }
            return
        }
        FirebaseFirestore.getInstance().collection(collection).get().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                completionHandler.requestCompleted(null, AlgoliaException(task.exception?.message))
                return@addOnCompleteListener
            }
            val text = query.text.lowercase()
            val hits = JSONArray()
            task.result!!.documents.asSequence()
                .map { document ->
                    val data = document.data.orEmpty()
                    RECORD_ATTRIBUTES.filter { data[it] != null }.associateWith { data[it] } +
                        ("objectID" to document.id)
                }
                .filter { record ->
                    SEARCHABLE_ATTRIBUTES.any { (record[it] as? String)?.lowercase()?.contains(text) == true }
                }
                .take(query.hitsLimit)
                .forEach { record ->
                    val attributes = query.retrievedAttributes ?: record.keys
                    hits.put(JSONObject(record.filterKeys { it in attributes }))
                }
            completionHandler.requestCompleted(JSONObject().put("hits", hits), null)
        }
    }
}
