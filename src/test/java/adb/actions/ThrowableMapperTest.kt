package adb.actions

import org.junit.Assert.assertEquals
import org.junit.Test

class ThrowableMapperTest {
    @Test
    fun eachModeMapsItsValue() {
        val cause = IllegalStateException("cause")
        val e = RuntimeException("message", cause)
        assertEquals(listOf(cause, "message", cause, "message", cause, "message"), (0..5).map { ThrowableMapper(it).invoke(e) })
        assertEquals("ff", ThrowableMapper(6).invoke((-1).toByte()))
        assertEquals(listOf(true, false), listOf(ThrowableMapper(7).invoke(null), ThrowableMapper(7).invoke(e)))
    }
}
