package de.taldevel.trixnity.messenger.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatcher for blocking I/O where the platform has one, as it does here.
 */
val Dispatchers.IOOrDefault: CoroutineDispatcher get() = IO
