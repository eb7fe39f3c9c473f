package de.taldevel.trixnity.messenger.viewmodel

import kotlinx.coroutines.flow.StateFlow
import net.alvetra.trixnity.core.model.UserId

/** A user as the UI shows them: name, id, initials and avatar ([image] null when there is none). */
data class UserInfoElement(
    val name: String,
    val userId: UserId,
    val initials: String = initialsOf(name),
    val image: StateFlow<ByteArray?>? = null,
)

/** The first letters of the first two words of [name], e.g. "AB" for "Alice Bob". */
fun initialsOf(name: String): String =
    name.removePrefix("@").split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
