/*
 * Checks the Optional extension functions against one present and one empty value: the present
 * value comes through each conversion, while the empty one yields the default, the fallback, null
 * or an empty collection.
 */
package optional

import java.util.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptionalKtTest {

    @Test
    fun convertsPresentAndEmptyOptionals() {
        val some = Optional.of("a")
        val none = Optional.empty<String>()

        assertEquals(listOf("a"), some.toSequence().toList())
        assertEquals(emptyList<String>(), none.toSequence().toList())
        assertEquals("a", some.getOrDefault("d"))
        assertEquals("d", none.getOrDefault("d"))
        assertEquals("a", some.getOrElse { "e" })
        assertEquals("e", none.getOrElse { "e" })
        assertEquals("a", some.orNull())
        assertNull(none.orNull())
        // toCollection appends to the given list, after what it already holds.
        assertEquals(mutableListOf("x", "a"), some.toCollection(mutableListOf("x")))
        assertEquals(mutableListOf("x"), none.toCollection(mutableListOf("x")))
        assertEquals(listOf("a"), some.toList())
        assertEquals(emptyList<String>(), none.toList())
        assertEquals(setOf("a"), some.toSet())
        assertEquals(emptySet<String>(), none.toSet())
    }
}
