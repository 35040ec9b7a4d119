/*
 * Plain holders: a thread priority with an optional StrictMode policy, and a BaseFuture subclass.
 */
package concurrent

import android.os.StrictMode
import futures.BaseFuture

class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)

class SettableTaskFuture : BaseFuture()
