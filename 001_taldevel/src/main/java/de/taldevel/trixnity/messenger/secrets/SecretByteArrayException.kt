/*
 * signals errors as an IllegalStateException subtype with a message and optional cause.
 */
package de.taldevel.trixnity.messenger.secrets

class SecretByteArrayException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
