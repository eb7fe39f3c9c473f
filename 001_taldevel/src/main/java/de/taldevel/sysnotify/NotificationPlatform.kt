package de.taldevel.sysnotify

/**
 * Currently supported platforms by notify-kotlin.
 *
 * This enum helps to indicate that different version of [NotificationHandler] do similar
 * things in a different platform dependent way.
 *
 * [APPLE] currently describes iOS, iPadOS and macOS.
 * [WEB] describes notifications managed by the web browser.
 */
public enum class NotificationPlatform {
    /**
     * Entries are ordered; adding new ones at the end keeps the ordinals of existing entries
     * unchanged.
     */
    UNKNOWN,
    ANDROID,
    APPLE,
    LINUX,
    WINDOWS,
    WEB,
}
