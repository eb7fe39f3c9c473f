package de.taldevel.trixnity.messenger.viewmodel.uia

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.replaceAll
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.alvetra.trixnity.clientserverapi.client.AuthenticationApiClientImpl
import net.alvetra.trixnity.clientserverapi.client.MatrixClientServerApiClientImpl
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.uia.AuthenticationRequest
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.MatrixServerException
import java.util.UUID

/** The user cancelled user-interactive authentication. */
class UiaCancelledException : Exception("cancelled by the user")

/** The text of an error for the user: the server's message if it sent one. */
internal fun Throwable.errorMessage(): String =
    (this as? MatrixServerException)?.errorResponse?.error ?: message ?: toString()

/**
 * Leads the user through the steps of user-interactive authentication that a request answers with
 * ([run]); [stack] holds the screen of the current step, [Wrapper.None] when there is none.
 */
class UiaRouter(private val viewModelContext: ViewModelContext) {
    sealed interface Wrapper {
        data object None : Wrapper
        class UiaActionConfirmation(val viewModel: UiaActionConfirmationViewModel) : Wrapper
        class UiaStepPassword(val viewModel: UiaStepPasswordViewModel) : Wrapper
        class UiaStepFallback(val viewModel: UiaStepFallbackViewModel) : Wrapper
        class UiaStepRegistrationToken(val viewModel: UiaStepRegistrationTokenViewModel) : Wrapper
        class UiaStepDummy(val viewModel: UiaStepDummyViewModel) : Wrapper
        class UiaStepEmailIdentity(val viewModel: UiaStepEmailIdentityViewModel) : Wrapper
        class UiaStepMsisdn(val viewModel: UiaStepMsisdnViewModel) : Wrapper
    }

    /** A screen, told apart by identity; it builds its view model in its own child context. */
    private class Config(val create: (ViewModelContext) -> Wrapper)

    private val none = Config { Wrapper.None }
    private val navigation = StackNavigation<Config>()
    private val i18n = viewModelContext.di.get<I18nView>()

    val stack: Value<ChildStack<*, Wrapper>> = viewModelContext.childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = none,
        key = "uia",
        childFactory = { config, componentContext ->
            config.create(ViewModelContextImpl(componentContext, viewModelContext.di))
        },
    )

    /**
     * Sends [request] and shows the steps it answers with until it succeeds, fails or the user
     * cancels ([UiaCancelledException]). With a [description] the user confirms the action before it
     * is sent; when the server offers several ways, the user picks one. [username] fills the password
     * step; [api] requests e-mail and phone tokens and names the fallback pages.
     */
    suspend fun <T> run(
        api: MatrixClientServerApiClientImpl,
        description: String? = null,
        username: String = "",
        request: suspend () -> Result<UIA<T>>,
    ): Result<T> {
        try {
            val confirmation = UiaStepState<Int>()
            val ways = MutableStateFlow<List<List<String>>>(listOf())
            val showConfirmation = {
                if (stack.value.active.instance !is Wrapper.UiaActionConfirmation) show {
                    Wrapper.UiaActionConfirmation(UiaActionConfirmationViewModelImpl(it, confirmation, description, ways))
                }
            }
            var answer = if (description == null) request().getOrThrow() else {
                showConfirmation()
                confirmation.exchange(null) { request() }
            }
            var flow: List<String>? = null
            while (true) {
                val step = when (answer) {
                    is UIA.Success -> return Result.success(answer.value)
                    is UIA.Step -> answer
                }
                val completed = step.state.completed
                val fitting = step.state.flows.map { it.stages }
                    .filter { it.size > completed.size && it.take(completed.size) == completed }
                if (flow !in fitting) flow = null
                if (flow == null && fitting.size > 1) {
                    ways.value = fitting
                    showConfirmation()
                    flow = fitting[confirmation.await()]
                }
                val stages = flow ?: fitting.firstOrNull() ?: error(i18n.uiaStepNotCompleted())
                val state = UiaStepState<AuthenticationRequest>()
                show(stepScreen(stages[completed.size], state, step.state.session.orEmpty(), api, username))
                answer = state.exchange(completed) { step.authenticate(it) }
            }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            return Result.failure(exception)
        } finally {
            navigation.replaceAll(none)
        }
    }

    private fun show(create: (ViewModelContext) -> Wrapper) = navigation.replaceAll(Config(create))

    /**
     * Awaits the user's answers and sends them until the server takes one: errors of the request
     * and of the stage (or no progress past [completed]) are shown on the screen.
     */
    private suspend fun <A : Any, T> UiaStepState<A>.exchange(
        completed: List<String>?,
        send: suspend (A) -> Result<UIA<T>>,
    ): UIA<T> {
        while (true) {
            val result = send(await()).getOrElse { fail(it.errorMessage()); null } ?: continue
            if (result is UIA.Step && (result.state.errcode != null || result.state.completed == completed)) {
                fail(result.state.error ?: result.state.errcode ?: i18n.uiaStepNotCompleted())
                continue
            }
            isSubmitting.value = false
            return result
        }
    }

    private fun stepScreen(
        stage: String,
        state: UiaStepState<AuthenticationRequest>,
        session: String,
        api: MatrixClientServerApiClientImpl,
        username: String,
    ): (ViewModelContext) -> Wrapper = { context ->
        when (stage) {
            "m.login.password" -> Wrapper.UiaStepPassword(UiaStepPasswordViewModelImpl(context, state, username))
            "m.login.registration_token" ->
                Wrapper.UiaStepRegistrationToken(UiaStepRegistrationTokenViewModelImpl(context, state))
            "m.login.dummy" -> Wrapper.UiaStepDummy(UiaStepDummyViewModelImpl(context, state))
            "m.login.email.identity" ->
                Wrapper.UiaStepEmailIdentity(UiaStepEmailIdentityViewModelImpl(context, state, api.authentication))
            "m.login.msisdn" -> Wrapper.UiaStepMsisdn(UiaStepMsisdnViewModelImpl(context, state, api.authentication))
            else -> Wrapper.UiaStepFallback(
                UiaStepFallbackViewModelImpl(context, state, api.authentication.getFallbackUrl(stage, session)),
            )
        }
    }
}

/** What every UIA screen shows and offers: the error of the last answer, whether one is on its way, cancelling. */
interface UiaStepViewModel {
    val error: StateFlow<String?>
    val isSubmitting: StateFlow<Boolean>
    fun cancel()
}

/**
 * The router's side of a shown screen: the user's answers of type [A], and what the router tells
 * the screen back.
 */
internal class UiaStepState<A : Any> : UiaStepViewModel {
    override val error = MutableStateFlow<String?>(null)
    override val isSubmitting = MutableStateFlow(false)
    private var pending = CompletableDeferred<A?>()

    fun answer(value: A) {
        if (isSubmitting.value) return
        error.value = null
        isSubmitting.value = true
        pending.complete(value)
    }

    override fun cancel() {
        pending.complete(null)
    }

    /** The user's next answer; throws [UiaCancelledException] when the user cancels. */
    suspend fun await(): A = (pending.await() ?: throw UiaCancelledException()).also { pending = CompletableDeferred() }

    fun fail(message: String) {
        error.value = message
        isSubmitting.value = false
    }

    /** Runs the screen's own request [block] in [scope]; its failure is shown, its answer (if any) sent. */
    fun launch(scope: CoroutineScope, block: suspend () -> A?) {
        scope.launch {
            isSubmitting.value = true
            val result = runCatching { block() }
            isSubmitting.value = false
            result.onSuccess { it?.let(::answer) }.onFailure { fail(it.errorMessage()) }
        }
    }
}

/** Confirms a protected action ([description]) and picks one of the [ways] (the stages of each flow). */
interface UiaActionConfirmationViewModel : UiaStepViewModel {
    val description: String?

    /** Empty while the server has not offered several ways. */
    val ways: StateFlow<List<List<String>>>
    fun confirm(way: Int = 0)
}

internal class UiaActionConfirmationViewModelImpl(
    viewModelContext: ViewModelContext,
    private val state: UiaStepState<Int>,
    override val description: String?,
    override val ways: StateFlow<List<List<String>>>,
) : UiaActionConfirmationViewModel, UiaStepViewModel by state {
    override fun confirm(way: Int) = state.answer(way)
}

interface UiaStepPasswordViewModel : UiaStepViewModel {
    val username: TextFieldViewModel
    val password: TextFieldViewModel
    fun submit()
}

internal class UiaStepPasswordViewModelImpl(
    viewModelContext: ViewModelContext,
    private val state: UiaStepState<AuthenticationRequest>,
    username: String,
) : UiaStepPasswordViewModel, UiaStepViewModel by state {
    override val username = TextFieldViewModelImpl(username)
    override val password = TextFieldViewModelImpl()

    override fun submit() = state.answer(
        AuthenticationRequest.Password(IdentifierType.User(username.value.text.trim()), password.value.text),
    )
}

interface UiaStepRegistrationTokenViewModel : UiaStepViewModel {
    val registrationToken: TextFieldViewModel
    fun submit()
}

internal class UiaStepRegistrationTokenViewModelImpl(
    viewModelContext: ViewModelContext,
    private val state: UiaStepState<AuthenticationRequest>,
) : UiaStepRegistrationTokenViewModel, UiaStepViewModel by state {
    override val registrationToken = TextFieldViewModelImpl()

    override fun submit() = state.answer(AuthenticationRequest.RegistrationToken(registrationToken.value.text.trim()))
}

/** The dummy stage needs nothing from the user: it is sent at once, [submit] tries again. */
interface UiaStepDummyViewModel : UiaStepViewModel {
    fun submit()
}

internal class UiaStepDummyViewModelImpl(
    viewModelContext: ViewModelContext,
    private val state: UiaStepState<AuthenticationRequest>,
) : UiaStepDummyViewModel, UiaStepViewModel by state {
    init {
        submit()
    }

    override fun submit() = state.answer(AuthenticationRequest.Dummy)
}

/** A stage done on the homeserver's web page: [openFallback] opens it in the browser, [done] goes on. */
interface UiaStepFallbackViewModel : UiaStepViewModel {
    /** Whether the page was opened and the user is expected to come back. */
    val isAwaiting: StateFlow<Boolean>
    fun openFallback()
    fun done()
}

internal class UiaStepFallbackViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val state: UiaStepState<AuthenticationRequest>,
    private val fallbackUrl: String,
) : UiaStepFallbackViewModel, UiaStepViewModel by state {
    override val isAwaiting = MutableStateFlow(false)

    override fun openFallback() {
        viewModelContext.di.get<Context>().startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        isAwaiting.value = true
    }

    override fun done() = state.answer(AuthenticationRequest.Fallback)
}

/** The user gets a link by e-mail ([requestToken]), opens it and goes on ([submit]). */
interface UiaStepEmailIdentityViewModel : UiaStepViewModel {
    val email: TextFieldViewModel
    val isTokenRequested: StateFlow<Boolean>
    fun requestToken()
    fun submit()
}

internal class UiaStepEmailIdentityViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val state: UiaStepState<AuthenticationRequest>,
    private val authentication: AuthenticationApiClientImpl,
) : UiaStepEmailIdentityViewModel, UiaStepViewModel by state {
    private val clientSecret = UUID.randomUUID().toString()
    private var sid: String? = null
    override val email = TextFieldViewModelImpl()
    override val isTokenRequested = MutableStateFlow(false)

    override fun requestToken() = state.launch(viewModelContext.coroutineScope) {
        val response = authentication.requestRegistrationToken(clientSecret, email = email.value.text.trim()).getOrThrow()
        sid = response.sid
        isTokenRequested.value = true
        null
    }

    override fun submit() = state.answer(
        AuthenticationRequest.EmailIdentity(AuthenticationRequest.ThreepidCredentials(sid.orEmpty(), clientSecret)),
    )
}

/** The user gets a code by text message ([requestToken]), enters it and goes on ([submit]). */
interface UiaStepMsisdnViewModel : UiaStepViewModel {
    val country: TextFieldViewModel
    val phoneNumber: TextFieldViewModel
    val code: TextFieldViewModel
    val isTokenRequested: StateFlow<Boolean>
    fun requestToken()
    fun submit()
}

internal class UiaStepMsisdnViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val state: UiaStepState<AuthenticationRequest>,
    private val authentication: AuthenticationApiClientImpl,
) : UiaStepMsisdnViewModel, UiaStepViewModel by state {
    private val clientSecret = UUID.randomUUID().toString()
    private var sid: String? = null
    private var submitUrl: String? = null
    override val country = TextFieldViewModelImpl()
    override val phoneNumber = TextFieldViewModelImpl()
    override val code = TextFieldViewModelImpl()
    override val isTokenRequested = MutableStateFlow(false)

    override fun requestToken() = state.launch(viewModelContext.coroutineScope) {
        val response = authentication.requestRegistrationToken(
            clientSecret, country = country.value.text.trim(), phoneNumber = phoneNumber.value.text.trim(),
        ).getOrThrow()
        sid = response.sid
        submitUrl = response.submitUrl
        isTokenRequested.value = true
        null
    }

    /** The code goes to the server's submit URL first; without one the server checks it itself. */
    override fun submit() = state.launch(viewModelContext.coroutineScope) {
        val url = submitUrl
        if (url != null && !authentication.submitToken(url, sid.orEmpty(), clientSecret, code.value.text.trim()).getOrThrow())
            error(viewModelContext.di.get<I18nView>().uiaMsisdnWrongCode())
        AuthenticationRequest.Msisdn(AuthenticationRequest.ThreepidCredentials(sid.orEmpty(), clientSecret))
    }
}
