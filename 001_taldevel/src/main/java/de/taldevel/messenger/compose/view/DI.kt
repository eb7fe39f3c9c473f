package de.taldevel.messenger.compose.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import org.koin.core.Koin
import org.koin.core.scope.Scope

/**
 * The app's Koin instance, handed to the composition with `CompositionLocalProvider(DI provides koin)`.
 */
val DI: ProvidableCompositionLocal<Koin> = staticCompositionLocalOf { error("no Koin instance provided to the composition") }

@Composable
inline fun <reified T : Any> ProvidableCompositionLocal<Koin>.get(): T = current.get()

@Composable
inline fun <reified T : Any> get(): T = DI.current.get()

@Composable
inline fun <reified T : Any> getOrNull(): T? = DI.current.getOrNull()

val Koin.rootScope: Scope get() = scopeRegistry.rootScope

/**
 * The platform the UI runs on.
 */
val platform: ProvidableCompositionLocal<PlatformType> = staticCompositionLocalOf { PlatformType.ANDROID }

fun isMobile(platformType: PlatformType): Boolean = platformType == PlatformType.ANDROID

/**
 * Whether the app's window has the input focus.
 */
val isFocused: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }
