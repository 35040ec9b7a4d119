/*
 * Plain holders: a chunk source, tracker state mapping playlist Uris to bundles, and a chunk's
 * playlist Uri.
 */
package hls

import android.net.Uri
import playlist.PlaylistBundle

class ViewHolder(val chunkSource: ChunkSource)

class ChunkSource(val playlistTracker: Any)

class TrackerHolder(val state: TrackerState)

class TrackerState(val bundles: Map<Uri, PlaylistBundle>)

class MediaChunk(val playlistUrl: Uri)
