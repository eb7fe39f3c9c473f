package de.taldevel.messenger.android

import android.content.Context
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

inline fun <T> withMatrixMessengerServiceConnection(
    context: Context,
    block: MatrixMessengerServiceConnection.() -> T,
): T {
    val connection = MatrixMessengerServiceConnection()
    // bind sits inside try, so unbind still runs when bind or block throws.
    try {
        connection.bind(context)
        return block(connection)
    } finally {
        connection.unbind(context)
    }
}

suspend inline fun <T> withMatrixMessengerService(context: Context, block: (MatrixMultiMessenger) -> T): T {
    val connection = MatrixMessengerServiceConnection()
    try {
        connection.bind(context)
        // waits until the service has provided a messenger instance
        return block(connection.matrixMultiMessenger.filterNotNull().first())
    } finally {
        // Also runs when the caller is cancelled while still waiting for a messenger.
        connection.unbind(context)
    }
}
