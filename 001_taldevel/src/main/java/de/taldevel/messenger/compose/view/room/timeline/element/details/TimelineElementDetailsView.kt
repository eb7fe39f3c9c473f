package de.taldevel.messenger.compose.view.room.timeline.element.details

import androidx.compose.runtime.Composable
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementViewModel
import kotlin.reflect.KClass

/**
 * Detail view for timeline elements of type [V] with the given [supportedMimeTypes].
 */
interface TimelineElementDetailsView<V : TimelineElementViewModel<*>> {
        @Composable
        fun create(
            viewModel: V,
            onSave: () -> Unit,
            onClose: () -> Unit,
        )

        val supportedMimeTypes: List<String>
        /**
         * Runtime class of V, which the generic parameter alone cannot provide because type
         * arguments are erased.
         */
        val supports: KClass<V>
}
