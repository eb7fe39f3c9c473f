package de.taldevel.trixnity.messenger.util

import net.alvetra.trixnity.core.model.UserId
import okio.Path

/** The folder of one profile: its settings file and a folder per account. */
class RootPath(val path: Path) {
    val settings: Path get() = path / "settings.json"
    fun forAccount(userId: UserId): Path = path / "accounts" / userId.full.replace(Regex("[^A-Za-z0-9._-]"), "_")
    fun forAccountDatabase(userId: UserId): Path = forAccount(userId) / "database"
    fun forAccountMedia(userId: UserId): Path = forAccount(userId) / "media"
}
