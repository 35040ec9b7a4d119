package persistence

import android.content.Context
import firestore.FirestoreErrorCode
import query.StoreException

object PersistenceCleaner {
    fun name(databaseId: String, persistenceKey: String) = "firestore.$persistenceKey.$databaseId"

    fun clear(context: Context, databaseId: String, persistenceKey: String) {
        val name = name(databaseId, persistenceKey)
        if (!context.deleteDatabase(name) && context.getDatabasePath(name).exists())
            throw StoreException("Failed to clear persistence.", FirestoreErrorCode.UNKNOWN)
    }
}
