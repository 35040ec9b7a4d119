/*
 * Local store pieces backed by SQLite. SqlDatabase opens a per-database file, creates the bundles
 * table and wraps work in transactions. SqlHolder keeps one mutation queue per user plus in-memory
 * documents, for which LocalDocuments answers every requested key. LocalStoreTask and StartupTask
 * are Runnables that set the configured indexes or start the index manager or mutation queue.
 */
package local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import auth.User
import com.google.protobuf.ByteString
import model.Document
import model.DocumentKey
import model.DocumentKeySet
import mutation.MutationBatch
import persistence.PersistenceCleaner

/** The local store. */
class SqlHolder(val persistence: SqlDatabase, val bundleCache: BundleCache = BundleCache(0, persistence)) {
    /** One mutation queue per user. */
    val queues = HashMap<User, MutationQueue>()
    /**
     * Starts as a queue not kept in queues; switchUser replaces it with the user's own queue.
     */
    var mutationQueue = MutationQueue()
    val localDocuments = LocalDocuments()
    var configuredIndexes: List<*> = emptyList<Any>()
    var indexManagerStarted = false

    fun switchUser(user: User) {
        // The same uid returns the same queue, since User compares by value.
        mutationQueue = queues.getOrPut(user) { MutationQueue() }
    }
}

/** Kind 10 keeps bundles in a HashMap, any other kind in a SqlDatabase. */
class BundleCache(val kind: Int, val value: Any)

class SqlDatabase(context: Context, databaseId: String, persistenceKey: String) {
    /**
     * Mode 0 is Context.MODE_PRIVATE, and the file name comes from PersistenceCleaner.name.
     */
    val db: SQLiteDatabase = context.openOrCreateDatabase(PersistenceCleaner.name(databaseId, persistenceKey), 0, null)

    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS bundles (bundle_id TEXT PRIMARY KEY, schema_version INTEGER, create_time_seconds INTEGER, create_time_nanos INTEGER, total_documents INTEGER, total_bytes INTEGER)")
    }

    fun execute(sql: String, args: Array<Any?>) = db.execSQL(sql, args)

    /**
     * name isn't used. The work commits only if task returns normally; otherwise it rolls back and
     * the exception propagates.
     */
    fun runTransaction(name: String, task: Runnable) {
        db.beginTransaction()
        try {
            task.run()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun close() = db.close()
}

class MutationQueue(val batches: MutableList<MutationBatch> = ArrayList()) {
    var nextBatchId = 1
    var streamToken: ByteString? = null

    fun start() {
        // One above the highest existing batch id, or 1 when there are none, so batches 3 and 7
        // give 8.
        nextBatchId = (batches.maxOfOrNull { it.batchId } ?: 0) + 1
    }

    /**
     * Returns -1 when there are no batches.
     */
    fun highestUnacknowledgedBatchId() = batches.maxOfOrNull { it.batchId } ?: -1
    fun allMutationBatches(): List<MutationBatch> = batches
    fun setLastStreamToken(token: ByteString) {
        streamToken = token
    }
}

class LocalDocuments(val documents: MutableMap<DocumentKey, Document> = HashMap()) {
    /**
     * A missing key maps to Document(key, null) instead of being left out.
     */
    fun getDocuments(keys: DocumentKeySet) = keys.associateWith { documents[it] ?: Document(it, null) }
}

/** Kind 1 makes the given indexes the configured ones. */
class LocalStoreTask(val store: SqlHolder, val indexes: List<*>, val kind: Int) : Runnable {
    override fun run() {
        store.configuredIndexes = indexes
    }
}

/** Kind 0 starts the index manager, kind 1 the mutation queue. */
class StartupTask(val store: SqlHolder, val kind: Int) : Runnable {
    override fun run() {
        // Every kind other than 0, not only 1, starts the mutation queue.
        if (kind == 0) store.indexManagerStarted = true else store.mutationQueue.start()
    }
}
