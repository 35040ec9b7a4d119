/*
 * An immutable bundle header; the bundles table stores these fields, with the creation time split
 * into seconds and nanos.
 */
package bundle

import model.SnapshotVersion

class BundleMetadata(
    val bundleId: String,
    val schemaVersion: Int,
    val createTime: SnapshotVersion,
    val totalDocuments: Int,
    val totalBytes: Long,
)
