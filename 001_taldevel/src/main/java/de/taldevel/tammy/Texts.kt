package de.taldevel.tammy

/** The imprint of [appName] in [appVersion], as Markdown. */
internal fun tammyImprint(appName: String, appVersion: String) = """
# $appName

Version $appVersion

$appName is a messenger for the [Matrix](https://spec.matrix.org) protocol.
""".trimIndent()

/** What the app stores and sends, as Markdown. */
internal const val PRIVACY_POLICY = """
# Privacy policy

The app has no server of its own. It talks only to the homeserver that you choose when you add an account, and
shows notifications from its own connection to it (no push service).

## Stored on this device

In the app's private storage: the settings; for each account its login (user id, device id, access token) and
its rooms, messages, members, receipts and encryption keys in a database of the account, and downloaded media in
a folder of the account. The app does not encrypt this storage. Removing an account deletes its data here.

## Sent to the homeserver

Your login, the messages, files and reactions you send, your profile and room settings, encryption keys (and the
key backup if you set it up), read receipts and typing notifications. Settings > Privacy switches the last two
off; a read is then marked by a private receipt that only your account sees.
"""

/** The libraries the app ships (Maven groups) and their licences, as Markdown. */
internal const val LICENSES = """
# Licenses

Each library is under the Apache License, Version 2.0 (Apache-2.0), unless noted.

- androidx.activity
- androidx.annotation
- androidx.appcompat
- androidx.arch.core
- androidx.autofill
- androidx.collection
- androidx.compose.animation
- androidx.compose.foundation
- androidx.compose.material
- androidx.compose.material3
- androidx.compose.runtime
- androidx.compose.ui
- androidx.concurrent
- androidx.core
- androidx.cursoradapter
- androidx.customview
- androidx.drawerlayout
- androidx.emoji2
- androidx.fragment
- androidx.graphics
- androidx.interpolator
- androidx.lifecycle
- androidx.loader
- androidx.profileinstaller
- androidx.resourceinspection
- androidx.room
- androidx.savedstate
- androidx.sqlite
- androidx.startup
- androidx.tracing
- androidx.vectordrawable
- androidx.versionedparcelable
- androidx.viewpager
- co.touchlab
- com.arkivanov.decompose
- com.arkivanov.essenty
- com.google.guava
- com.mohamedrejeb.ksoup
- com.mohamedrejeb.richeditor
- com.squareup.okhttp3
- com.squareup.okio
- io.github.oshai
- io.insert-koin
- io.ktor
- net.java.dev.jna (Apache-2.0 or LGPL-2.1-or-later)
- org.jetbrains
- org.jetbrains.androidx.core
- org.jetbrains.compose.components
- org.jetbrains.kotlin
- org.jetbrains.kotlinx
- org.jspecify
- org.slf4j (MIT License)
"""
