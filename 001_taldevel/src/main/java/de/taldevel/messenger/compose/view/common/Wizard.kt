package de.taldevel.messenger.compose.view.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants

/**
 * The three button slots of a [WizardStep]; [WizardStep.buttonOrder] arranges them.
 */
enum class WizardButtons {
    AdditionalButton,
    BackButton,
    NextButton,
}

/**
 * What a [WizardStep] shows in its back or next slot.
 */
sealed interface WizardNavigationButton {

    /**
     * The wizard's own button. Without [onClick] it moves to the previous or next step, and it is
     * left out where there is no such step. [text] defaults to "Back" or "Next". [onClick] runs
     * instead of the move; it can move itself through [CustomButtonScope.currentStepId].
     */
    data class Standard(
        val text: String? = null,
        val enabled: Boolean = true,
        val visible: Boolean = true,
        val onClick: (CustomButtonScope.() -> Unit)? = null,
    ) : WizardNavigationButton

    /**
     * A button drawn by the step itself.
     */
    class Custom(val content: @Composable CustomButtonScope.() -> Unit) : WizardNavigationButton
}

/**
 * Shows one of [steps] at a time, starting with [startStepId] (the first step by default): its
 * title, its content, and a button row at the end. The function handed to
 * [WizardStep.additionalButton] moves the wizard to the step with the given id. Shows nothing for
 * an empty list.
 */
@Composable
fun Wizard(
    steps: List<WizardStep>,
    modifier: Modifier = Modifier,
    startStepId: String? = null,
) {
    if (steps.isEmpty()) return
    val currentStepId = rememberSaveable { mutableStateOf(startStepId ?: steps.first().id) }
    val index = steps.indexOfFirst { it.id == currentStepId.value }.coerceAtLeast(0)
    val step = steps[index]
    val previousStep = steps.getOrNull(index - 1)?.id
    val nextStep = steps.getOrNull(index + 1)?.id
    val small = MaterialTheme.messengerDpConstants.small

    Column(modifier = modifier.padding(small * 2)) {
        Text(step.title(), style = MaterialTheme.typography.titleLarge)
        MiddleSpacer()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
        ) {
            step.content(this)
        }
        MiddleSpacer()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(small, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val scope = WizardButtonScope(
                rowScope = this,
                currentStepId = currentStepId,
                nextStep = nextStep ?: step.id,
                previousStep = previousStep ?: step.id,
            )
            val order = step.buttonOrder()
            listOf(order.first, order.second, order.third).forEach { slot ->
                when (slot) {
                    WizardButtons.AdditionalButton ->
                        step.additionalButton?.invoke(this) { stepId -> currentStepId.value = stepId }

                    WizardButtons.BackButton ->
                        WizardNavigationButtonView(step.backButton(), scope, isBack = true, hasTarget = previousStep != null)

                    WizardButtons.NextButton ->
                        WizardNavigationButtonView(step.nextButton(), scope, isBack = false, hasTarget = nextStep != null)
                }
            }
        }
    }
}

@Composable
private fun WizardNavigationButtonView(
    button: WizardNavigationButton,
    scope: WizardButtonScope,
    isBack: Boolean,
    hasTarget: Boolean,
) {
    when (button) {
        is WizardNavigationButton.Custom -> button.content(scope)
        is WizardNavigationButton.Standard -> {
            val onClick = button.onClick
            if (!button.visible || (onClick == null && !hasTarget)) return
            val i18n = get<I18nView>()
            ThemedButton(
                onClick = {
                    if (onClick != null) scope.onClick()
                    else scope.currentStepId.value = if (isBack) scope.previousStep else scope.nextStep
                },
                style = if (isBack) MaterialTheme.components.commonButton else MaterialTheme.components.primaryButton,
                enabled = button.enabled,
            ) {
                Text(button.text ?: if (isBack) i18n.commonBack() else i18n.commonNext())
            }
        }
    }
}

private class WizardButtonScope(
    rowScope: RowScope,
    override val currentStepId: MutableState<String>,
    override val nextStep: String,
    override val previousStep: String,
) : CustomButtonScope, RowScope by rowScope
