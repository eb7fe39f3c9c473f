package net.alvetra.trixnity.clientserverapi.client

// Response handler that hands the decoded Unit response back unchanged.
private val passThrough: suspend (Unit) -> Unit = { it }
