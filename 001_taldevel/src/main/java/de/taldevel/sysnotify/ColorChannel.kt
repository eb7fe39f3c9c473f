/*
 * Color channels whose offset is the bit shift: R 0, G 8, B 16, A 24.
 */
package de.taldevel.sysnotify

enum class ColorChannel {
    R, G, B, A;

    val offset = ordinal shl 3
}
