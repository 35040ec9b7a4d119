package query

import core.DatabaseClient
import model.Document
import model.DocumentKey

typealias StoreException = firestore.FirestoreException

class ListenerHandle(val owner: DatabaseClient)

fun interface QueryObserver {
    fun onSnapshot(documents: Map<DocumentKey, Document>)
}
