// Replaces the storage SDK's shrunk task registry (E): tasks in queue b and map c, guarded by d's lock.
package com.google.firebase.storage

class E_2 {
    val b = java.util.concurrent.ConcurrentLinkedQueue<Any?>()
    val c = HashMap<Any?, Any?>()
    val d = w_2()
}
