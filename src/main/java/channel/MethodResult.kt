package channel

/** The result of a method call, handed in by the Flutter engine. */
interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}
