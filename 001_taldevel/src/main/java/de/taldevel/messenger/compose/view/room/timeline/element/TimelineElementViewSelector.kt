/*
 * Routes each timeline element to the view that draws it. The TimelineElementSelector composable
 * gets a TimelineElementViewSelector through get and asks it to draw the element in the timeline.
 * The implementation scans its ordered list of views and takes the first whose supports class
 * accepts the element. It forwards every drawing or waiting call to that view and does nothing
 * when no view matches. A separate generic selector picks a factory for an element and keeps that
 * pick for each element.
 */
package de.taldevel.messenger.compose.view.room.timeline.element

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.taldevel.messenger.compose.view.get
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel

import io.github.oshai.kotlinlogging.KotlinLogging

private val log = KotlinLogging.logger {}

@Composable
fun TimelineElementSelector(
    timelineElementHolderViewModel: BaseTimelineElementHolderViewModel,
    element: TimelineElementViewModel<*>
) {
    get<TimelineElementViewSelector>().createInTimeline(timelineElementHolderViewModel, element)
}

/** Hands each element to the [TimelineElementView] of its kind. */
interface TimelineElementViewSelector {
    suspend fun waitFor(element: TimelineElementViewModel<*>)

    @Composable
    fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: TimelineElementViewModel<*>)

    @Composable
    fun createAsPreview(holder: TimelineElementHolderViewModel, element: TimelineElementViewModel<*>)

    @Composable
    fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: TimelineElementViewModel<*>)

    @Composable
    fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: TimelineElementViewModel<*>)
}

/** Picks the first of [views] that supports an element; an element no view supports is not drawn. */
@Suppress("UNCHECKED_CAST")
class TimelineElementViewSelectorImpl(private val views: List<TimelineElementView<*>>) : TimelineElementViewSelector {
    /**
     * The scan runs again on every call, including each recomposition, so an unsupported element
     * logs its warning each time. Because the first match wins, a view for a subclass must come
     * before a view for its supertype in views, or the broader view takes those elements too.
     */
    private fun viewOf(element: TimelineElementViewModel<*>) =
        (views.firstOrNull { it.supports.isInstance(element) } as TimelineElementView<TimelineElementViewModel<*>>?)
            .also { if (it == null) log.warn { "no view for $element" } }

    /**
     * With no matching view this returns Unit at once and does not suspend.
     */
    override suspend fun waitFor(element: TimelineElementViewModel<*>) = viewOf(element)?.waitFor(element) ?: Unit

    @Composable
    override fun createInTimeline(holder: BaseTimelineElementHolderViewModel, element: TimelineElementViewModel<*>) =
        viewOf(element)?.createInTimeline(holder, element) ?: Unit

    @Composable
    override fun createAsPreview(holder: TimelineElementHolderViewModel, element: TimelineElementViewModel<*>) =
        viewOf(element)?.createAsPreview(holder, element) ?: Unit

    @Composable
    override fun createReplyInTimeline(holder: TimelineElementHolderViewModel, element: TimelineElementViewModel<*>) =
        viewOf(element)?.createReplyInTimeline(holder, element) ?: Unit

    @Composable
    override fun createReplyInSendMessage(holder: TimelineElementHolderViewModel, element: TimelineElementViewModel<*>) =
        viewOf(element)?.createReplyInSendMessage(holder, element) ?: Unit
}

/** Chooses the factory [F] for an element, e.g. its detail view; null when there is none. */
interface TimelineElementViewFactorySelector<F> {
    /**
     * rememberFactory calls this inside remember keyed on element, so it runs once per element and
     * the result, null included, is reused until element changes.
     */
    fun selectFactory(element: TimelineElementViewModel<*>): F?

    @Composable
    fun rememberFactory(element: TimelineElementViewModel<*>): F? = remember(element) { selectFactory(element) }
}
