package model

data class DocumentKey(val path: String) {
    companion object {
        val emptyKeySet = DocumentKeySet(emptySet())
    }
}

class DocumentKeySet(private val keys: Set<DocumentKey>) : Iterable<DocumentKey> by keys {
    fun insert(key: DocumentKey) = DocumentKeySet(keys + key)
}

/** A document; data null means it is missing. */
class Document(val key: DocumentKey, val data: Any?)

class SnapshotVersion(val timestamp: Timestamp)

class Timestamp(val seconds: Long, val nanos: Int)
