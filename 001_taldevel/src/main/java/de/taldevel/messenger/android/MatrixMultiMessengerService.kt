/*
 * Builds one MatrixMultiMessenger when the service is created and publishes it through a StateFlow
 * only after its init has returned. Bound clients reach that flow through LocalBinder.
 * MatrixMessengerServiceConnection binds the service, copies the binder's flow into its own
 * StateFlow, and clears it on unbind or disconnect, so bind must come before reading and unbind
 * must follow. The two top-level helpers put that bind and unbind pair around a block, and the
 * suspending one first waits for a non-null messenger.
 */
package de.taldevel.messenger.android

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessenger
import de.taldevel.trixnity.messenger.multi.MatrixMultiMessengerConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.module

/**
 * Block runs right after bind, before the service has connected, so the connection's messenger is
 * usually still null inside it; unbind runs even if block throws.
 */
inline fun <T> withMatrixMessengerServiceConnection(
    context: Context,
    block: MatrixMessengerServiceConnection.() -> T,
): T {
    val connection = MatrixMessengerServiceConnection()
    try {
        connection.bind(context)
        return block(connection)
    } finally {
        connection.unbind(context)
    }
}

/**
 * Because first() suspends, cancelling the caller while it waits still reaches the finally and
 * unbinds.
 */
suspend inline fun <T> withMatrixMessengerService(context: Context, block: (MatrixMultiMessenger) -> T): T {
    val connection = MatrixMessengerServiceConnection()
    try {
        connection.bind(context)
        // waits until the service has provided a messenger instance
        return block(connection.matrixMultiMessenger.filterNotNull().first())
    } finally {
        connection.unbind(context)
    }
}

/**
 * The bound service that owns the [MatrixMultiMessenger] of the app, built from the configuration
 * of the app's [ConfigurationProvider], and keeps the accounts of the open profile syncing.
 */
class MatrixMultiMessengerService : Service() {
    /**
     * The scope is cancelled in onDestroy, which also stops an init that has not finished and the
     * notification collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Stays null until messenger.init() has returned, so binders never hand out a messenger that
     * is not initialised.
     */
    private val matrixMultiMessenger = MutableStateFlow<MatrixMultiMessenger?>(null)

    inner class LocalBinder : Binder() {
        val matrixMultiMessenger: StateFlow<MatrixMultiMessenger?> get() = this@MatrixMultiMessengerService.matrixMultiMessenger
    }

    override fun onCreate() {
        super.onCreate()
        // The provider class name is meta-data of this service, stored under
        // ConfigurationProvider's fully qualified class name as the key; without it, provider is
        // null and the default configuration is used.
        val providerName = packageManager.getServiceInfo(ComponentName(this, javaClass), PackageManager.GET_META_DATA)
            .metaData?.getString(ConfigurationProvider::class.java.name)
        val provider = providerName?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ConfigurationProvider }
        val configuration = MatrixMultiMessengerConfiguration().apply {
            provider?.configuration()?.invoke(this)
            // This is set after the provider's block has run, so it replaces any platformModule
            // the provider set.
            platformModule = module { single<Context> { applicationContext } }
        }
        val messenger = MatrixMultiMessenger(filesDir.toOkioPath() / "messenger", FileSystem.SYSTEM, configuration)
        scope.launch {
            messenger.init()
            matrixMultiMessenger.value = messenger
            // collectLatest cancels the block for the previous active messenger when another one
            // arrives; a null value means no profile is open and nothing runs.
            messenger.activeMatrixMessenger.collectLatest { it?.let { notifyMessages(this@MatrixMultiMessengerService, it) } }
        }
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    override fun onDestroy() {
        // Only the active messenger is closed here, before the scope is cancelled.
        matrixMultiMessenger.value?.activeMatrixMessenger?.value?.close()
        scope.cancel()
        super.onDestroy()
    }
}

/** Binds [MatrixMultiMessengerService] and hands on its messenger once it is there. */
class MatrixMessengerServiceConnection : ServiceConnection {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _matrixMultiMessenger = MutableStateFlow<MatrixMultiMessenger?>(null)
    val matrixMultiMessenger: StateFlow<MatrixMultiMessenger?> = _matrixMultiMessenger.asStateFlow()

    fun bind(context: Context) {
        context.bindService(Intent(context, MatrixMultiMessengerService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    fun unbind(context: Context) {
        // cancelChildren ends the collection from onServiceConnected but keeps the scope alive, so
        // the same connection can be bound again.
        scope.coroutineContext.cancelChildren()
        context.unbindService(this)
        _matrixMultiMessenger.value = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder of any other type is ignored and the flow stays null.
        val binder = service as? MatrixMultiMessengerService.LocalBinder ?: return
        scope.launch { binder.matrixMultiMessenger.collect { _matrixMultiMessenger.value = it } }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        _matrixMultiMessenger.value = null
    }
}
