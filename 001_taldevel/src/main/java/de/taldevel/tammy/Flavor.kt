/*
 * A closed set of two build variants, PROD and DEV.
 */
package de.taldevel.tammy

enum class Flavor {
    PROD, DEV
}
