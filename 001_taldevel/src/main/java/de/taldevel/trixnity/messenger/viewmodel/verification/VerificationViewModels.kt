/*
 * Drives self-verification and key verification screens for the Matrix clients. unverifiedAccounts
 * feeds the banner. SelfVerificationRouter opens either the wizard or a redo offer in a slot. The
 * wizard unlocks secret storage, resets the recovery key through UiaRouter, or runs a device
 * verification. VerificationViewModelImpl turns a Verification's state flow into one screen at a
 * time, replacing its stack on every state change, and reports success or failure through onClose
 * once the user confirms an end screen. VerificationRequestViewModelImpl wraps that view model for
 * a request shown in a room timeline.
 */
package de.taldevel.trixnity.messenger.viewmodel.verification

import com.arkivanov.decompose.router.slot.ChildSlot
import com.arkivanov.decompose.router.slot.SlotNavigation
import com.arkivanov.decompose.router.slot.activate
import com.arkivanov.decompose.router.slot.childSlot
import com.arkivanov.decompose.router.slot.dismiss
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.util.replaceAll
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaCancelledException
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaRouter
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.client.verification.SelfVerificationMethod
import net.alvetra.trixnity.client.verification.Verification
import net.alvetra.trixnity.client.verification.Verification.State
import net.alvetra.trixnity.client.verification.sasEmojis
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.key.verification.VerificationMethod

/** The accounts of [messenger] whose cross-signing keys do not verify this device (yet), for the not-verified banner. */
@OptIn(ExperimentalCoroutinesApi::class)
fun unverifiedAccounts(messenger: MatrixMessenger): Flow<List<UserId>> = messenger.clients.flatMapLatest { clients ->
    if (clients.isEmpty()) flowOf(listOf())
    else combine(clients.values.map { client -> client.verification.ownDeviceVerified.map { if (it == false) client.userId else null } }) {
        // Only a value of exactly false lists an account, so a null (not yet known) state does not
        // raise the banner.
        it.filterNotNull()
    }
}

/**
 * Opens the self-verification of an account in [slot]: the wizard, or the offer to redo it when this device is
 * verified already.
 */
class SelfVerificationRouter(private val viewModelContext: ViewModelContext) {
    sealed interface Wrapper {
        class Verify(val viewModel: SelfVerificationViewModel) : Wrapper
        class Redo(val viewModel: RedoSelfVerificationViewModel) : Wrapper
    }

    /** The account, whether to offer the redo, whether the wizard is the redo. */
    private val navigation = SlotNavigation<Triple<UserId, Boolean, Boolean>>()
    /**
     * offerRedo picks the redo offer. Its redo action reactivates the slot with offerRedo false
     * and isRedo true, which replaces the offer with the wizard.
     */
    val slot: Value<ChildSlot<*, Wrapper>> = viewModelContext.childSlot(navigation, serializer = null, key = "selfVerification") {
            (userId, offerRedo, isRedo), componentContext ->
        val context = ViewModelContextImpl(componentContext, viewModelContext.di)
        if (offerRedo) Wrapper.Redo(
            RedoSelfVerificationViewModelImpl(context, { navigation.activate(Triple(userId, false, true)) }, { navigation.dismiss() }),
        )
        else Wrapper.Verify(SelfVerificationViewModelImpl(context, userId, isRedo) { navigation.dismiss() })
    }

    /**
     * The redo offer appears only when the account has a client and its ownDeviceVerified is
     * currently true. An unknown user id or a not yet known state opens the wizard directly.
     */
    fun verifyAccount(userId: UserId) = navigation.activate(
        Triple(userId, viewModelContext.matrixMessenger.clients.value[userId]?.verification?.ownDeviceVerified?.value == true, false),
    )
}

/**
 * The self-verification wizard of an account: the ways this device can verify itself, which unlock the secret
 * storage with the recovery key or passphrase or run a verification with another device ([deviceVerification]),
 * and resetting the recovery key (with its authentication in [uiaStack]).
 */
interface SelfVerificationViewModel {
    val isVerified: StateFlow<Boolean>

    /** Whether this wizard verifies the verified device again. */
    val isRedo: Boolean
    val verificationMethodsLoaded: StateFlow<Boolean>
    val verificationMethods: StateFlow<List<SelfVerificationMethod>>
    val deviceVerification: Value<ChildSlot<*, VerificationViewModel>>
    val uiaStack: Value<ChildStack<*, UiaRouter.Wrapper>>
    val error: StateFlow<String?>

    /** The recovery key that [resetRecoveryKey] made. */
    val newRecoveryKey: StateFlow<String?>
    fun verifyWithDevice()
    fun unlock(secret: String, isPassphrase: Boolean, onSuccess: () -> Unit)
    fun resetRecoveryKey(onSuccess: () -> Unit)
    fun backToChoose()
    fun close()
}

class SelfVerificationViewModelImpl(
    viewModelContext: ViewModelContext,
    userId: UserId,
    override val isRedo: Boolean,
    private val onClose: () -> Unit,
) : SelfVerificationViewModel, ViewModelContext by viewModelContext {
    /**
     * getValue throws when the account has no client, so the wizard must only be opened for a
     * signed-in account.
     */
    private val client = matrixMessenger.clients.value.getValue(userId)
    private val i18n = di.get<I18nView>()
    private val uiaRouter = UiaRouter(viewModelContext)
    private val navigation = SlotNavigation<Unit>()
    /**
     * Seeded with the current value so it is right before the flow first emits; null counts as not
     * verified.
     */
    override val isVerified = client.verification.ownDeviceVerified.map { it == true }
        .stateIn(coroutineScope, SharingStarted.Eagerly, client.verification.ownDeviceVerified.value == true)
    override val verificationMethodsLoaded = MutableStateFlow(false)
    override val verificationMethods = MutableStateFlow<List<SelfVerificationMethod>>(listOf())
    /**
     * Each activation builds a verification that sends a new request from this client. A
     * successful end closes the whole wizard; any other end only dismisses the device
     * verification.
     */
    override val deviceVerification = childSlot(navigation, serializer = null, key = "deviceVerification") { _, context ->
        VerificationViewModelImpl(ViewModelContextImpl(context, di), client, { client.verification.request().getOrThrow() }) { success ->
            navigation.dismiss()
            if (success) close()
        }
    }
    override val uiaStack = uiaRouter.stack
    override val error = MutableStateFlow<String?>(null)
    override val newRecoveryKey = MutableStateFlow<String?>(null)

    /**
     * A failed lookup becomes an empty list, but verificationMethodsLoaded is still set so the
     * screen can stop waiting.
     */
    init {
        coroutineScope.launch {
            verificationMethods.value = runCatching { client.verification.getSelfVerificationMethods() }.getOrDefault(listOf())
            verificationMethodsLoaded.value = true
        }
    }

    override fun verifyWithDevice() = navigation.activate(Unit)

    override fun unlock(secret: String, isPassphrase: Boolean, onSuccess: () -> Unit) {
        // Takes the first offered method of the requested kind. If none is offered, unlock does
        // nothing: error is not cleared and onSuccess is not called.
        val method = verificationMethods.value.find {
            if (isPassphrase) it is SelfVerificationMethod.AesHmacSha2RecoveryKeyWithPbkdf2Passphrase
            else it is SelfVerificationMethod.AesHmacSha2RecoveryKey
        } ?: return
        error.value = null
        coroutineScope.launch {
            // The secret is trimmed. Any failure shows one fixed message instead of the failure's
            // own text.
            client.verification.unlock(method, secret.trim())
                .onSuccess { onSuccess() }
                .onFailure { error.value = i18n.selfVerificationUnlockFailed() }
        }
    }

    override fun resetRecoveryKey(onSuccess: () -> Unit) {
        error.value = null
        coroutineScope.launch {
            // bootstrap hands each authentication step to UiaRouter. The request lambda returns
            // that step as the server's answer, so the router shows the step's screens. Its result
            // is wrapped back into UIA.Success for bootstrap. A cancel by the user is not shown as
            // an error.
            client.verification.bootstrap { step ->
                uiaRouter.run(client.api, username = client.userId.localpart) { Result.success(step) }.map { UIA.Success(it) }
            }.onSuccess {
                // Kept for the screen to show until backToChoose clears it.
                newRecoveryKey.value = it
                onSuccess()
            }.onFailure { if (it !is UiaCancelledException) error.value = it.errorMessage() }
        }
    }

    /**
     * Clears only the shown error and key; the loaded methods and any open device verification
     * stay as they are.
     */
    override fun backToChoose() {
        error.value = null
        newRecoveryKey.value = null
    }

    override fun close() = onClose()
}

/** Offers to verify this already verified device again. */
interface RedoSelfVerificationViewModel {
    fun redoSelfVerification()
    fun close()
}

class RedoSelfVerificationViewModelImpl(
    viewModelContext: ViewModelContext,
    private val onRedo: () -> Unit,
    private val onClose: () -> Unit,
) : RedoSelfVerificationViewModel, ViewModelContext by viewModelContext {
    override fun redoSelfVerification() = onRedo()
    override fun close() = onClose()
}

/** One key verification as the screen of its current step ([stack]); [cancel] ends it. */
interface VerificationViewModel {
    val stack: Value<ChildStack<*, Wrapper>>
    fun cancel()

    sealed interface Wrapper {
        class Request(val viewModel: VerificationStepRequestViewModel) : Wrapper
        data object Wait : Wrapper
        class SelectVerificationMethod(val viewModel: SelectVerificationMethodViewModel) : Wrapper
        class AcceptSasStart(val viewModel: AcceptSasStartViewModel) : Wrapper
        class CompareEmojisOrNumbers(val viewModel: VerificationStepCompareViewModel) : Wrapper
        class Success(val viewModel: VerificationStepSuccessViewModel) : Wrapper
        class Rejected(val viewModel: VerificationStepRejectedViewModel) : Wrapper
        class Timeout(val viewModel: VerificationStepTimeoutViewModel) : Wrapper
        class Cancelled(val viewModel: VerificationStepCancelledViewModel) : Wrapper
        data object AcceptedByOtherClient : Wrapper
        data object None : Wrapper
    }
}

/** The other side asks for a verification; [next] accepts. */
interface VerificationStepRequestViewModel {
    val theirDisplayName: StateFlow<String?>
    fun next()
}

/** The methods both sides can verify with, by display name; a choice among them when [hasSelection]. */
interface SelectVerificationMethodViewModel {
    val verificationMethods: List<Pair<VerificationMethod, String>>
    val hasSelection: Boolean
    fun acceptVerificationMethod(verificationMethod: VerificationMethod)
}

interface AcceptSasStartViewModel {
    fun accept()
}

/** The emojis (with their names by language) or numbers to compare with the other side. */
interface VerificationStepCompareViewModel {
    val emojis: List<Pair<String, Map<String, String>>>
    val decimals: List<Int>
    fun accept()
    fun decline()
}

interface VerificationStepSuccessViewModel {
    fun ok()
}

interface VerificationStepRejectedViewModel {
    fun ok()
}

interface VerificationStepTimeoutViewModel {
    fun ok()
}

interface VerificationStepCancelledViewModel {
    fun ok()
}

private class VerificationStepEnd(private val onOk: () -> Unit) : VerificationStepSuccessViewModel,
    VerificationStepRejectedViewModel, VerificationStepTimeoutViewModel, VerificationStepCancelledViewModel {
    override fun ok() = onOk()
}

/**
 * The steps of the verification that [start] requests or finds with [client]. [onClose] is told whether it
 * succeeded when the user leaves its last step.
 */
class VerificationViewModelImpl(
    viewModelContext: ViewModelContext,
    private val client: MatrixClient,
    start: suspend () -> Verification,
    private val onClose: (success: Boolean) -> Unit = {},
) : VerificationViewModel, ViewModelContext by viewModelContext {
    // Configs carry ready-made wrappers, so the stack's child factory just unwraps them.
    private class Config(val wrapper: VerificationViewModel.Wrapper)

    private val navigation = StackNavigation<Config>()
    override val stack: Value<ChildStack<*, VerificationViewModel.Wrapper>> = childStack(
        navigation, serializer = null, initialConfiguration = Config(VerificationViewModel.Wrapper.Wait), key = "verification",
    ) { config, _ -> config.wrapper }
    // start runs once, eagerly, in this view model's scope; the init block and cancel both await
    // this same Deferred.
    private val verification = coroutineScope.async { start() }
    private val theirDisplayName = MutableStateFlow<String?>(null)

    init {
        coroutineScope.launch {
            // If start fails, the only screen is Cancelled, and its OK reports failure.
            val verification = runCatching { verification.await() }.getOrElse {
                return@launch show(VerificationViewModel.Wrapper.Cancelled(VerificationStepEnd { onClose(false) }))
            }
            // Runs in a child coroutine so the name lookup does not delay the state screens; if
            // the lookup fails, the name stays null.
            launch { theirDisplayName.value = client.api.users.getDisplayName(verification.theirUserId).getOrNull() }
            // Each state emission replaces the whole stack with one screen, so there is no back
            // navigation between steps.
            verification.state.collect { show(wrapper(verification, it)) }
        }
    }

    private fun show(wrapper: VerificationViewModel.Wrapper) = navigation.replaceAll(Config(wrapper))

    // Returns a function that launches block each time it is called. The screens invoke it at
    // once, so every action runs in its own coroutine.
    private fun act(block: suspend () -> Unit): () -> Unit = { coroutineScope.launch { block() } }

    private fun wrapper(verification: Verification, state: State): VerificationViewModel.Wrapper = when (state) {
        State.Requested, State.Waiting -> VerificationViewModel.Wrapper.Wait
        State.TheirRequest -> VerificationViewModel.Wrapper.Request(object : VerificationStepRequestViewModel {
            override val theirDisplayName = this@VerificationViewModelImpl.theirDisplayName
            override fun next() = act { verification.ready() }()
        })

        // When the other side made the request, this side just waits once ready. Only the
        // requester gets a method choice, and it offers SAS alone with hasSelection false.
        State.Ready -> if (!verification.isOurRequest) VerificationViewModel.Wrapper.Wait
        else VerificationViewModel.Wrapper.SelectVerificationMethod(object : SelectVerificationMethodViewModel {
            override val verificationMethods = listOf(VerificationMethod.Sas to di.get<I18nView>().verificationMethodSas())
            override val hasSelection = false
            override fun acceptVerificationMethod(verificationMethod: VerificationMethod) = act { verification.start() }()
        })

        State.TheirStart -> VerificationViewModel.Wrapper.AcceptSasStart(object : AcceptSasStartViewModel {
            override fun accept() = act { verification.acceptStart() }()
        })

        is State.Compare -> VerificationViewModel.Wrapper.CompareEmojisOrNumbers(object : VerificationStepCompareViewModel {
            // Each emoji index is looked up in sasEmojis, and its name is given under the "en" key
            // only.
            override val emojis = state.emojis.map { sasEmojis[it].let { (emoji, name) -> emoji to mapOf("en" to name) } }
            override val decimals = state.decimals
            override fun accept() = act { verification.match() }()
            override fun decline() = act { verification.noMatch() }()
        })

        // End screens call onClose only when the user presses OK, not when the state arrives.
        State.Done -> VerificationViewModel.Wrapper.Success(VerificationStepEnd { onClose(true) })
        is State.Cancelled -> VerificationStepEnd { onClose(false) }.let {
            when {
                // Cancel codes map to screens. "m.timeout" gives Timeout. "m.accepted" gives
                // AcceptedByOtherClient, which has no OK and so never calls onClose. "m.user" from
                // the other side gives Rejected. Anything else, including our own cancel, gives
                // Cancelled.
                state.code == "m.timeout" -> VerificationViewModel.Wrapper.Timeout(it)
                state.code == "m.accepted" -> VerificationViewModel.Wrapper.AcceptedByOtherClient
                state.code == "m.user" && !state.byUs -> VerificationViewModel.Wrapper.Rejected(it)
                else -> VerificationViewModel.Wrapper.Cancelled(it)
            }
        }
    }

    // If start failed, there is nothing to cancel and onClose(false) is called at once; otherwise
    // the verification itself is cancelled.
    override fun cancel() = act { runCatching { verification.await() }.getOrNull()?.cancel() ?: onClose(false) }()
}

/** The verification that the request [eventId], a message in the room [roomId], began, as its timeline element. */
class VerificationRequestViewModelImpl(
    viewModelContext: ViewModelContext,
    client: MatrixClient,
    roomId: RoomId,
    eventId: EventId,
) : RoomMessageTimelineElementViewModel.VerificationRequest {
    /**
     * Looked up once from the request event. A failure makes the inner view model show Cancelled
     * and leaves the state flow below empty.
     */
    private val verification = viewModelContext.coroutineScope.async { client.verification.getRoomVerification(roomId, eventId).getOrThrow() }
    private val viewModel = VerificationViewModelImpl(viewModelContext, client, { verification.await() })
    /**
     * A fixed one-entry stack, keyed by Unit, around the single verification view model.
     */
    override val stack: Value<ChildStack<*, VerificationViewModel>> = MutableValue(ChildStack(Unit, viewModel))
    /**
     * A failed lookup ends the flow silently, so isActive stays at its initial true and
     * reachedEndState stays null.
     */
    private val state = flow { emitAll(verification.await().state) }.catch { }
    override val isActive = state.map { it !is State.Done && it !is State.Cancelled }
        .stateIn(viewModelContext.coroutineScope, SharingStarted.Eagerly, true)
    /**
     * Pairs success with the message for an ended verification, and is null while it still runs.
     * The cancel codes map as in VerificationViewModelImpl.
     */
    override val reachedEndState = state.map { state ->
        val i18n = viewModelContext.di.get<I18nView>()
        val type = i18n.userVerification()
        when {
            state == State.Done -> true to i18n.userVerificationSuccessMessage()
            state !is State.Cancelled -> null
            state.code == "m.timeout" -> false to i18n.verificationTimeout(type)
            state.code == "m.accepted" -> false to i18n.userVerificationOtherDevice()
            state.code == "m.user" && !state.byUs -> false to i18n.verificationRejected(type)
            else -> false to i18n.verificationCancelled(type)
        }
    }.stateIn(viewModelContext.coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Closing the element cancels the verification through the inner view model, whose onClose is
     * the default no-op.
     */
    override fun close() = viewModel.cancel()
}
