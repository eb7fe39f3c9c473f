package net.alvetra.trixnity.core.model.events.m.key.verification

/** A key verification method of the spec. */
enum class VerificationMethod(val value: String) {
    Sas("m.sas.v1"),
}
