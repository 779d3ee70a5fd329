// Stand-in for the map search SDK's exception (called as k.a_2): it carries the SDK's error code.
package k

class a_2(private val code: Int) : Exception("map search error $code") {
    /** The SDK's error code. */
    fun b(): Int = code
}
