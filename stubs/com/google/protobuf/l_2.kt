// Stand-in for the shrunk protobuf byte string.
package com.google.protobuf

class l_2(val bytes: ByteArray)
