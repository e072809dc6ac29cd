// Stand-in for Brigadier's literal and argument builders.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandNode
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider

/**
 * Only then, executes and requires are kept here; Brigadier's builder also has redirect, fork and
 * forward.
 */
abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    protected val children = mutableListOf<CommandNode<S>>()
    protected var command: Command<S>? = null
    protected var requirement: (S) -> Boolean = { true }

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T

    fun then(argument: ArgumentBuilder<S, *>): T = self().also { children += argument.build() }
    fun executes(command: Command<S>): T = self().also { this.command = command }
    fun requires(requirement: (S) -> Boolean): T = self().also { this.requirement = requirement }

    abstract fun build(): CommandNode<S>
    protected fun node(name: String, type: ArgumentType<*>?, suggestions: SuggestionProvider<S>?) =
        CommandNode(name, type, requirement, command, suggestions).also { node -> children.forEach(node::addChild) }
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun build() = node(literal, null, null)
}

class RequiredArgumentBuilder<S, A>(private val name: String, private val type: ArgumentType<A>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, A>>() {
    private var suggestions: SuggestionProvider<S>? = null

    fun suggests(provider: SuggestionProvider<S>) = also { suggestions = provider }
    override fun build() = node(name, type, suggestions)
}
