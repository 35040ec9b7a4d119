// Stand-in for the shrunk online state tracker: a is the state (1 unknown, 2 online, 3 offline), e sets it.
package io.flutter.plugin.platform

class x_2 {
    @JvmField var a = 1

    fun e(state: Int) {
        a = state
    }
}
