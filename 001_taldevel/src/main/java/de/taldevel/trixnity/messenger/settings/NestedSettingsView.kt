package de.taldevel.trixnity.messenger.settings

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * Annotation to mark a settings view of a nested settings container.
 * Use this annotation when you have a settings container or view
 * nested inside another settings container or view.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.TYPEALIAS)
annotation class NestedSettingsView(val key: String)
