/*
 * Exercises stack navigation on a Decompose child stack whose children are just their
 * configuration strings. It tracks the configuration list after push, replaceCurrent, popWhile and
 * replaceAll, and the order and values in which their completion callbacks fire. It also checks
 * that ComputedFileInfo accepts a null size and type and compares by value.
 */
package de.taldevel.trixnity.messenger.util

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilTest {
    @Test
    fun stackMovesChangeTheChildStack() {
        val navigation = StackNavigation<String>()
        val stack = DefaultComponentContext(LifecycleRegistry()).childStack(
            source = navigation,
            serializer = String.serializer(),
            initialConfiguration = "rooms",
            childFactory = { configuration, _ -> configuration },
        )
        fun configurations() = stack.value.items.map { it.configuration }
        // Collects callback results in call order. Entries are Any because popWhile reports a
        // Boolean while the others add strings.
        val completed = mutableListOf<Any>()

        // A push without a callback, as on the next line, adds nothing to completed.
        navigation.push("room") { completed += "pushed" }
        navigation.push("settings")
        assertEquals(listOf("rooms", "room", "settings"), configurations())
        navigation.replaceCurrent("members") { completed += "replaced" }
        assertEquals(listOf("rooms", "room", "members"), configurations())
        // Pops "members" and then "room", stopping at "rooms"; the callback gets true because
        // something was popped.
        navigation.popWhile({ it != "rooms" }) { completed += it }
        assertEquals(listOf("rooms"), configurations())
        // the first entry stays, so nothing is popped
        navigation.popWhile({ true }) { completed += it }
        assertEquals(listOf("rooms"), configurations())
        navigation.replaceAll("login", "register") { completed += "all" }
        assertEquals(listOf("login", "register"), configurations())
        // The expected list shows popWhile passing true when it popped and false when it popped
        // nothing.
        assertEquals(listOf("pushed", "replaced", true, false, "all"), completed)
    }

    @Test
    fun pickedFileMayLackSizeAndType() {
        // A picked file may come without size and MIME type; copy fills them in later.
        val file = ComputedFileInfo("photo.png", null, null)
        assertEquals(ComputedFileInfo("photo.png", null, null), file)
        assertEquals(ComputedFileInfo("photo.png", 1024, "image/png"), file.copy(fileSize = 1024, mimeType = "image/png"))
    }
}
