/*
 * Width-and-height value types; as data classes they compare by value.
 */
package common

data class VideoDimensions(val width: Int, val height: Int)

data class MediaFormat(val width: Int, val height: Int)
