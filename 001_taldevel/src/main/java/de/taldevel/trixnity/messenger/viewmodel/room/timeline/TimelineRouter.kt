/*
 * Shows at most one room timeline through a stack navigation. show replaces the stack with an
 * empty config under the room's config, so the room is on top; close replaces it with a single
 * empty config. The child factory makes a TimelineViewModelImpl for a config that holds a room and
 * Wrapper.None for an empty one. Back is wired to close, and details and settings go to the
 * callbacks along with the room's ids.
 */
package de.taldevel.trixnity.messenger.viewmodel.room.timeline

import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import de.taldevel.trixnity.messenger.util.SharedContent
import de.taldevel.trixnity.messenger.util.replaceAll
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContextImpl
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId

/** The room pane: the open room on top of [stack], or nothing; [close] goes back to nothing. */
class TimelineRouter(
    private val viewModelContext: ViewModelContext,
    private val onShowSettings: (UserId, RoomId) -> Unit,
    private val onShowDetails: (UserId, RoomId, TimelineElementHolderViewModel) -> Unit,
    private val onShare: (SharedContent) -> Unit,
) {
    sealed interface Wrapper {
        class View(val viewModel: TimelineViewModel) : Wrapper
        data object None : Wrapper
    }

    /** A room of an account, or none; told apart by identity. */
    private class Config(val room: Pair<UserId, RoomId>? = null)

    private val navigation = StackNavigation<Config>()

    /**
     * No serializer is given, so the stack is not saved with the component's state.
     */
    val stack: Value<ChildStack<*, Wrapper>> = viewModelContext.childStack(
        source = navigation,
        serializer = null,
        initialConfiguration = Config(),
        key = "timeline",
        childFactory = { config, componentContext ->
            val (userId, roomId) = config.room ?: return@childStack Wrapper.None
            Wrapper.View(
                TimelineViewModelImpl(
                    ViewModelContextImpl(componentContext, viewModelContext.di), userId, roomId, onShare, ::close,
                    { onShowDetails(userId, roomId, it) },
                ) { onShowSettings(userId, roomId) }
            )
        },
    )

    /**
     * Replaces the whole stack, leaving an empty config beneath the room, so there are two
     * entries.
     */
    fun show(userId: UserId, roomId: RoomId) = navigation.replaceAll(Config(), Config(userId to roomId))

    fun close() = navigation.replaceAll(Config())
}
