/*
 * Adds Res extension properties that map keys to drawable, string, string-array, plural and font
 * resources, each backed by its own lazy delegate. Each delegate builds a map with no entries.
 * After the first read, a getter returns that same map instance on every access.
 */
package de.taldevel.tammy.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * It builds the map once, on first access, and adds no entries, so the map is empty.
 */
private val allDrawableResourcesDelegate = lazy {
	val map = mutableMapOf<String, DrawableResource>()
	map
}

/**
 * Callers must opt in to ExperimentalResourceApi. The getter only reads the delegate, so the map
 * is created on the first read rather than at class load.
 */
@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource>
	get() = allDrawableResourcesDelegate.value

/**
 * Follows the drawable pattern: one lazily built map, exposed through the read-only Map type
 * below.
 */
private val allStringResourcesDelegate = lazy {
	val map = mutableMapOf<String, StringResource>()
	map
}

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource>
	get() = allStringResourcesDelegate.value

/**
 * String-array resources get their own delegate, so reading this property never triggers creation
 * of the other maps.
 */
private val allStringArrayResourcesDelegate = lazy {
	val map = mutableMapOf<String, StringArrayResource>()
	map
}

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource>
	get() = allStringArrayResourcesDelegate.value

private val allPluralStringResourcesDelegate = lazy {
	val map = mutableMapOf<String, PluralStringResource>()
	map
}

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource>
	get() = allPluralStringResourcesDelegate.value

/**
 * Font lookups follow the same lazy, entry-free pattern as the four maps above.
 */
private val allFontResourcesDelegate = lazy {
	val map = mutableMapOf<String, FontResource>()
	map
}

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource>
	get() = allFontResourcesDelegate.value
