/*
 * Checks that MoshiUtils reads back what it writes, keeps generic element types through the
 * reified fromJson, and returns null instead of throwing for null, empty or blank text.
 */
package lga.lib.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoshiUtilsTest {

    data class Foo(val name: String, val count: Int)

    @Test
    fun toJsonIsReadBackByFromJson() {
        val json = MoshiUtils.toJson(Foo("a", 1))
        assertEquals(Foo("a", 1), MoshiUtils.fromJson<Foo>(json))
    }

    @Test
    fun fromJsonKeepsGenericTypes() {
        val list = MoshiUtils.fromJson<List<Foo>>("""[{"name":"a","count":1},{"name":"b","count":2}]""")
        assertEquals(listOf(Foo("a", 1), Foo("b", 2)), list)
    }

    @Test
    fun fromJsonGivesNullForNullOrBlankText() {
        // Covers null, empty and whitespace-only input; each of the three must give null.
        for (json in listOf(null, "", "  ")) assertNull(MoshiUtils.fromJson<Foo>(json))
    }
}
