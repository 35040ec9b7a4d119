/*
 * Holds an optional Handler together with a player component listener; it has no behavior.
 */
package audio

class AudioEventDispatcher(val handler: android.os.Handler?, val listener: player.ComponentListener)
