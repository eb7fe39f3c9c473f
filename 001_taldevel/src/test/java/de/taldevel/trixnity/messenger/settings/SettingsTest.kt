/*
 * Covers the settings stack. FileSystemSettingsStorage creates its parent folder when built and
 * overwrites the whole file on each write. SettingsHolderImpl blocks waitForInit until init,
 * writes "{}" for a missing file, applies update edits and persists them so that a second holder
 * on the same file reads them back.
 */
package de.taldevel.trixnity.messenger.settings

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

// runBlocking, not runTest: outside Robolectric, runTest looks up android.os.Build and breaks the Robolectric tests that follow in this JVM
class SettingsTest {
    /**
     * Settings are a read-only JSON map, and theme reads the string content of the "theme" key, or
     * null when it is absent.
     */
    private class AppSettings(map: Map<String, JsonElement>) : Settings<AppSettings>, Map<String, JsonElement> by map {
        val theme get() = get("theme")?.jsonPrimitive?.content
    }

    private object AppSettingsSerializer : JsonDelegateSerializer<AppSettings>("AppSettings", ::AppSettings)

    /**
     * The file lies two levels below a fresh temp folder, so the "profile" folder does not exist
     * until the storage creates it.
     */
    private val path = Files.createTempDirectory("settings").toOkioPath() / "profile" / "settings.json"

    /**
     * Every call makes a new storage and holder on the same path, standing for a new app start.
     */
    private fun holder() = SettingsHolderImpl(FileSystemSettingsStorage(path, FileSystem.SYSTEM), AppSettingsSerializer, ::AppSettings)

    @Test
    fun storageCreatesItsFolderAndReplacesTheFile() = runBlocking {
        val storage = FileSystemSettingsStorage(path, FileSystem.SYSTEM)
        assertTrue(FileSystem.SYSTEM.exists(path.parent!!))
        // Nothing has been written yet, so read answers null rather than an empty string.
        assertNull(storage.read())
        storage.write("""{"theme":"dark","size":2}""")
        storage.write("""{"theme":"light"}""")
        // The second write replaces the first completely; the "size" key does not survive.
        assertEquals("""{"theme":"light"}""", storage.read())
    }

    @Test
    fun holderUpdatesAndKeepsSettingsAcrossInstances() = runBlocking {
        val holder = holder()
        val waiting = async { holder.waitForInit() }
        yield()
        assertFalse(waiting.isCompleted)
        holder.init()
        waiting.await()
        // init on a missing file stores an empty object.
        assertEquals("{}", FileSystemSettingsStorage(path, FileSystem.SYSTEM).read())

        // The lambda receives a mutable map and a settings view. The view already shows the edit
        // made to the map within the same call.
        holder.update { current, final ->
            current["theme"] = JsonPrimitive("dark")
            assertEquals("dark", final.theme)
        }
        assertEquals("dark", holder.value.theme)

        // A new holder reading the same file must see the theme persisted by update.
        val reloaded = holder()
        reloaded.init()
        assertEquals("dark", reloaded.value.theme)
    }
}
