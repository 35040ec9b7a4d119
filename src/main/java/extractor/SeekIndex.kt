/*
 * Holds a single duration value and nothing else.
 */
package extractor

class SeekIndex(val durationUs: Long)
