/*
 * Describes one wizard step as data: an id plus composable lambdas that supply its title, its
 * content and its buttons.
 */
package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Unless overridden, next and back use the Standard button and the order is additional, back,
 * next; additionalButton stays null unless given and receives a String-taking goToStep callback.
 */
data class WizardStep(
    val id: String,
    val title: @Composable () -> String,
    val content: @Composable BoxWithConstraintsScope.() -> Unit,
    val additionalButton: (
        @Composable RowScope.(goToStep: (String) -> Unit) -> Unit
    )? = null,
    val nextButton: @Composable () -> WizardNavigationButton = { WizardNavigationButton.Standard() },
    val backButton: @Composable () -> WizardNavigationButton = { WizardNavigationButton.Standard() },
    val buttonOrder: @Composable () -> Triple<WizardButtons, WizardButtons, WizardButtons> = {
        Triple(
            WizardButtons.AdditionalButton,
            WizardButtons.BackButton,
            WizardButtons.NextButton,
        )
    },
)
