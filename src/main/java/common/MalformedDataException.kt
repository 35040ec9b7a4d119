/*
 * An IOException for unparseable input; create just calls the constructor.
 */
package common

import java.io.IOException

class MalformedDataException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        fun create(message: String?, cause: Throwable?) = MalformedDataException(message, cause)
    }
}
