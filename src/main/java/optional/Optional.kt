package optional

import java.util.Optional

/**
 * Returns a [Sequence] with the value of this optional, or an empty sequence if no value is present.
 */
@SinceKotlin("1.8") fun <T> Optional<out T>.toSequence(): Sequence<T> =
    if (isPresent) sequenceOf(get()) else emptySequence()

/**
 * Returns a value of [Optional.get()][java.util.Optional.get] or a default value if no such value was set on this optional.
 *
 * @param T the optional type.
 * @param default a default value to return if `this` does't have a value present.
 */
@SinceKotlin("1.8") public fun <T> Optional<out T>.getOrDefault(default: T): T = if (isPresent) get() else default

/**
 * Returns a value of [Optional.get()][java.util.Optional.get] or a [defaultValue] value if no such value was set on this optional.
 *
 * @param T the optional type.
 * @param defaultValue a function that returns a default value to return if `this` does't have a value present.
 */
@SinceKotlin("1.8") public inline fun <T> Optional<out T>.getOrElse(defaultValue: () -> T): T = if (isPresent) get() else defaultValue()

/**
 * Returns a value of [Optional.get()][java.util.Optional.get] or `null` value if no such value was set on this optional.
 *
 * @param T the optional type.
 */
@SinceKotlin("1.8") public fun <T> Optional<T>.orNull(): T? = orElse(null)

/**
 * Appends the optional value if any to the given [destination] collection.
 *
 * @return the [destination] collection.
 */
@SinceKotlin("1.8")
public fun <T, C : MutableCollection<in T>> Optional<T>.toCollection(destination: C): C {
    // Nothing is added when the optional is empty; destination is returned either way.
    if (isPresent) {
        destination.add(get())
    }
    return destination
}

/**
 * Returns a [List] with zero or one elements which was set on this optional.
 */
@SinceKotlin("1.8") public fun <T> Optional<out T>.toList(): List<T> {
    // get() is called only after isPresent, so it never throws here. The list has at most one
    // element.
    return if (isPresent) listOf(get()) else emptyList()
}

/**
 * Returns a [Set] with zero or one element which was set on this optional.
 */
@SinceKotlin("1.8") public fun <T> Optional<out T>.toSet(): Set<T> {
    // The set is empty or holds exactly one element, the present value.
    return if (isPresent) setOf(get()) else emptySet()
}
