/*
 * A suspending factory that builds the MediaStore for one user account.
 */
package de.taldevel.trixnity.messenger

import net.alvetra.trixnity.client.media.MediaStore
import net.alvetra.trixnity.core.model.UserId

interface CreateMediaStore {
    suspend operator fun invoke(userId: UserId): MediaStore
}
