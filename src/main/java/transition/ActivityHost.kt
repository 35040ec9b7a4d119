package transition

import android.view.View
import ui.DelegateCallback

class Callbacks : ArrayList<DelegateCallback>() {
    fun register(callback: DelegateCallback) = add(callback)
}

class ActivityHost {
    val callbacks = Callbacks()
}

class ContainerTransition(val view: View, val operation: Runnable)
