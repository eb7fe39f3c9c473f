/*
 * Keeps a MatrixMessengerServiceConnection bound from onCreate to onDestroy and turns each
 * incoming intent, whether an SSO redirect, a tapped notification or a share, into a value written
 * to a StateFlow of the multi messenger once the connection has one. Each handler launches in
 * lifecycleScope and waits there, so intents that arrive before the service is ready are not lost
 * while the activity lives. The Compose content stays empty until a messenger exists. It then
 * shows MessengerRoot, loads an ActivityGetter into the active messenger's di, and restarts sync
 * on every resume. Notification permission is requested at start, and the result goes back to the
 * handler.
 */
package de.taldevel.messenger.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import de.taldevel.messenger.compose.view.files.fileDescriptorOf
import de.taldevel.messenger.compose.view.root.MessengerRoot
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import de.taldevel.sysnotify.NotificationHandler
import de.taldevel.sysnotify.ParcelableNotification
import de.taldevel.sysnotify.SysNotifyIntent
import de.taldevel.sysnotify.create
import de.taldevel.sysnotify.getLaunchNotification
import de.taldevel.sysnotify.handlePermissionRequest
import de.taldevel.trixnity.messenger.util.ActivityGetter
import de.taldevel.trixnity.messenger.util.SharedContent
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import org.koin.dsl.module

/**
 * Holds ON_ANY until the first event arrives; the observer is removed when the lifecycle changes
 * or the composition is left.
 */
@Composable
internal fun Lifecycle.observeAsState(): State<Lifecycle.Event> {
    val state = remember { mutableStateOf(Lifecycle.Event.ON_ANY) }
    DisposableEffect(this) {
        val observer = LifecycleEventObserver { _, event ->
            state.value = event
        }
        this@observeAsState.addObserver(observer)
        onDispose {
            removeObserver(observer)
        }
    }
    return state
}

/** The app's window: binds the messenger service and shows the root of the messenger. */
class MessengerActivity : ComponentActivity() {
    private val connection = MatrixMessengerServiceConnection()
    /**
     * It is lazy, so packageManager and packageName are read only once the activity has its
     * context.
     */
    private val notificationHandler by lazy {
        NotificationHandler.create(
            name = applicationInfo.loadLabel(packageManager).toString(),
            id = packageName,
            contextGetter = { this },
            activationIntent = { context, notification -> SysNotifyIntent(context, javaClass, notification) },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connection.bind(this)
        handleSsoRedirect(intent)
        // On a cold start the tapped notification comes from the handler, whereas onNewIntent
        // reads it from the intent extra.
        handleLaunchNotification(notificationHandler.getLaunchNotification())
        handleShare(intent)
        lifecycleScope.launch { notificationHandler.requestPermissions() }
        setContent {
            val matrixMultiMessenger = connection.matrixMultiMessenger.collectAsState().value ?: return@setContent
            // the messenger of the open profile reaches this activity, e.g. for the clipboard
            val messenger = matrixMultiMessenger.activeMatrixMessenger.collectAsState().value
            LaunchedEffect(messenger) {
                // Runs again whenever a different messenger becomes active, so each open profile's
                // di gets the getter for this activity.
                messenger?.di?.loadModules(listOf(module { single { ActivityGetter { this@MessengerActivity } } }))
            }
            val lifecycleEvent = lifecycle.observeAsState().value
            // back in front, the accounts of the open profile sync again
            LaunchedEffect(lifecycleEvent) {
                // ON_RESUME also arrives after the first start, so sync is started then as well.
                if (lifecycleEvent == Lifecycle.Event.ON_RESUME) {
                    matrixMultiMessenger.activeMatrixMessenger.value?.startSync()
                }
            }
            MessengerRoot(matrixMultiMessenger)
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSsoRedirect(intent)
        handleLaunchNotification(intent.getParcelableExtra(SysNotifyIntent.EXTRA_LAUNCH_NOTIFICATION))
        handleShare(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        notificationHandler.handlePermissionRequest(requestCode, grantResults)
    }

    /** A tapped notification of a message opens its room. */
    private fun handleLaunchNotification(notification: ParcelableNotification?) {
        // userData holds the user and room ids separated by a space, e.g. "@a:x !r:x" gives
        // UserId("@a:x") and RoomId("!r:x"); any further parts are ignored.
        val (userId, roomId) = notification?.userData?.split(" ") ?: return
        lifecycleScope.launch {
            connection.matrixMultiMessenger.filterNotNull().first().roomToOpen.value = UserId(userId) to RoomId(roomId)
        }
    }

    /** The SSO redirect `<appId>://sso?loginToken=` hands its token to the login that waits for it. */
    private fun handleSsoRedirect(intent: Intent?) {
        val token = intent?.data?.takeIf { it.host == "sso" }?.getQueryParameter("loginToken") ?: return
        lifecycleScope.launch { connection.matrixMultiMessenger.filterNotNull().first().ssoLoginToken.value = token }
    }

    /** Text and files that another app shares (ACTION_SEND, ACTION_SEND_MULTIPLE) wait for the main screen, which sends them to a room. */
    @Suppress("DEPRECATION")
    private fun handleShare(intent: Intent?) {
        val uris = when (intent?.action) {
            // A text-only share has no stream, so the list of files is empty and only the text is
            // passed on.
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            else -> return
        }
        val content = SharedContent(intent.getStringExtra(Intent.EXTRA_TEXT), uris.map { fileDescriptorOf(it) })
        // If the activity is destroyed before a messenger appears, lifecycleScope cancels the wait
        // and the shared content is dropped.
        lifecycleScope.launch { connection.matrixMultiMessenger.filterNotNull().first().sharedContent.value = content }
    }

    override fun onDestroy() {
        // Unbinding also sets the connection's messenger back to null.
        connection.unbind(this)
        super.onDestroy()
    }
}
