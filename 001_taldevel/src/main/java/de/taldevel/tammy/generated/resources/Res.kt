/*
 * Res is the entry point for this module's bundled resources. readBytes and getUri both prefix the
 * caller's path with this module's composeResources folder and then delegate to the Compose
 * resources library. The nested array, drawable, font, plurals and string objects are declared
 * here without members.
 */
package de.taldevel.tammy.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * The opt-in is needed because readResourceBytes and getResourceUri are marked
 * InternalResourceApi.
 */
@OptIn(InternalResourceApi::class)
public object Res {
    /**
     * path is relative to this module's resource folder, e.g. "files/a.bin" reads
     * composeResources/de.taldevel.tammy.generated.resources/files/a.bin.
     */
    @ExperimentalResourceApi
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/de.taldevel.tammy.generated.resources/" + path)

    /**
     * Builds the same prefixed path as readBytes, so both prefixes must change together. This one
     * returns a URI string instead of reading the bytes.
     */
    @ExperimentalResourceApi
    public fun getUri(path: String): String =
        getResourceUri("composeResources/de.taldevel.tammy.generated.resources/" + path)

    public object array

    public object drawable

    public object font

    public object plurals

    public object string
}
