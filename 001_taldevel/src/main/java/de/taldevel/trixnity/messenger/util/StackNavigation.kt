/*
 * Adds push, popWhile, replaceCurrent and replaceAll to Decompose's StackNavigator. Each one
 * builds a stack transformer and a completion callback and hands them to navigate through
 * navigateAny, which casts them between List<Any> and the navigator's configuration lists. The
 * file-wide suppression covers those unchecked casts. popWhile drops entries from the top while
 * the predicate holds, and if that would empty the stack it keeps the bottom entry alone: [A, B,
 * C] with an always-true predicate ends as [A].
 */
@file:Suppress("UNCHECKED_CAST")

package de.taldevel.trixnity.messenger.util

import com.arkivanov.decompose.router.stack.StackNavigator

/**
 * The routers' stack moves, built on the transformers and completion callbacks beside this file.
 */
private fun <C : Any> StackNavigator<C>.navigateAny(
    transformer: (List<Any>) -> List<Any>,
    onComplete: (List<Any>, List<Any>) -> Unit,
) = navigate(transformer as (List<C>) -> List<C>, onComplete as (List<C>, List<C>) -> Unit)

fun <C : Any> StackNavigator<C>.push(configuration: C, onComplete: () -> Unit = {}) =
    navigateAny(PushConfigurationAppender(configuration), PushCompleteCallback(onComplete))

/**
 * Pops while [predicate] holds, but never the first entry.
 */
fun <C : Any> StackNavigator<C>.popWhile(predicate: (C) -> Boolean, onComplete: (isSuccess: Boolean) -> Unit = {}) =
    navigateAny(
        { stack -> stack.dropLastWhile { predicate(it as C) }.ifEmpty { listOf(stack.first()) } },
        PopWhileCompleteCallback(onComplete),
    )

fun <C : Any> StackNavigator<C>.replaceCurrent(configuration: C, onComplete: () -> Unit = {}) =
    navigateAny(ReplaceCurrentConfigurationAppender(configuration), ReplaceCurrentCompleteCallback(onComplete))

fun <C : Any> StackNavigator<C>.replaceAll(vararg configurations: C, onComplete: () -> Unit = {}) =
    navigateAny(ReplaceAllConfigurationsProvider(configurations), ReplaceAllCompleteCallback(onComplete))
