// Replaces the storage SDK's shrunk lock holder (w): a is the registry's lock.
package com.google.firebase.storage

class w_2 {
    val a = Any()
}
