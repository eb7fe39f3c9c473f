/*
 * An IllegalStateException whose message names the user whose account already exists locally.
 */
package de.taldevel.trixnity.messenger

import net.alvetra.trixnity.core.model.UserId

data class AccountAlreadyExistsException(
    val userId: UserId,
) : IllegalStateException("account $userId already exists locally")
