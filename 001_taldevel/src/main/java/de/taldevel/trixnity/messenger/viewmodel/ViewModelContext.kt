package de.taldevel.trixnity.messenger.viewmodel

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext
import com.arkivanov.essenty.lifecycle.doOnDestroy
import de.taldevel.trixnity.messenger.MatrixMessenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.core.Koin

/**
 * What every view model gets: its Decompose context, the Koin of the open profile and a scope that
 * ends when the view model is destroyed.
 */
interface ViewModelContext : ComponentContext {
    val di: Koin
    val coroutineScope: CoroutineScope
    val matrixMessenger: MatrixMessenger get() = di.get()
}

class ViewModelContextImpl(
    componentContext: ComponentContext,
    override val di: Koin,
) : ViewModelContext, ComponentContext by componentContext {
    override val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        .also { scope -> componentContext.lifecycle.doOnDestroy { scope.cancel() } }
}

/** The context of a child view model that lives as long as this one. */
fun ViewModelContext.childViewModelContext(key: String): ViewModelContext =
    ViewModelContextImpl(childContext(key), di)
