package renderer

import audio.AudioEventDispatcher
import sink.AudioConfig

class RendererHolder(val renderer: Any)

class AudioRenderer(val eventDispatcher: AudioEventDispatcher)

class DispatchTask(val dispatcher: AudioEventDispatcher, val config: AudioConfig, val kind: Int) : Runnable {
    override fun run() = dispatcher.listener.player.analyticsCollector.run { sendEvent(readingEventTime(), 1031, config) }
}
