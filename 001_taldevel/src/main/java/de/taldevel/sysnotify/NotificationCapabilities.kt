/*
 * Wraps a bit mask of platform features and exposes each feature bit as a boolean computed once at
 * construction. The secondary constructor builds the same mask from five booleans, so both forms
 * compare equal through the data class equality on mask.
 */
package de.taldevel.sysnotify

/**
 * Capabilities for a specific platform implementation
 */
data class NotificationCapabilities(val mask: UInt) {
    /**
     * Each flag is true only when its bit is set in the mask; with ALL (0x1F) every flag is true,
     * with 0u every flag is false.
     */
    val isTitleSupported = mask and IS_TITLE_SUPPORTED.toUInt() == IS_TITLE_SUPPORTED.toUInt()
    val isDescriptionSupported = mask and IS_DESCRIPTION_SUPPORTED.toUInt() == IS_DESCRIPTION_SUPPORTED.toUInt()
    val isIconSupported = mask and IS_ICON_SUPPORTED.toUInt() == IS_ICON_SUPPORTED.toUInt()
    val isActionSupported = mask and IS_ACTION_SUPPORTED.toUInt() == IS_ACTION_SUPPORTED.toUInt()
    val isPopSupported = mask and IS_POP_SUPPORTED.toUInt() == IS_POP_SUPPORTED.toUInt()

    /**
     * Action and pop bits don't count here, so a mask of only 0x08 or 0x10 gives false.
     */
    val isSupported = isTitleSupported || isDescriptionSupported || isIconSupported

    /**
     * Example: title and icon true, the rest false, gives 0x01 or 0x04 = 0x05.
     */
    constructor(isTitleSupported: Boolean, isDescriptionSupported: Boolean, isIconSupported: Boolean, isActionSupported: Boolean, isPopSupported: Boolean) : this(
        (if (isTitleSupported) IS_TITLE_SUPPORTED.toUInt() else 0u) or
        (if (isDescriptionSupported) IS_DESCRIPTION_SUPPORTED.toUInt() else 0u) or
        (if (isIconSupported) IS_ICON_SUPPORTED.toUInt() else 0u) or
        (if (isActionSupported) IS_ACTION_SUPPORTED.toUInt() else 0u) or
        (if (isPopSupported) IS_POP_SUPPORTED.toUInt() else 0u)
    )

    companion object {
        /**
         * Title support
         */
        const val IS_TITLE_SUPPORTED = 0x01

        /**
         * Description support
         */
        const val IS_DESCRIPTION_SUPPORTED = 0x02

        /**
         * Icon support
         */
        const val IS_ICON_SUPPORTED = 0x04

        /**
         * Action support
         */
        const val IS_ACTION_SUPPORTED = 0x08

        /**
         * Pop support
         */
        const val IS_POP_SUPPORTED = 0x10

        /**
         * Support for all
         */
        val ALL = IS_TITLE_SUPPORTED.toUInt() or IS_DESCRIPTION_SUPPORTED.toUInt() or IS_ICON_SUPPORTED.toUInt() or IS_ACTION_SUPPORTED.toUInt() or IS_POP_SUPPORTED.toUInt()
    }
}
