// Stand-in for Brigadier's CommandContext: the source and the arguments parsed so far.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S) {
    val arguments = HashMap<String, Any>()

    fun getArgument(name: String): Any =
        arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
}
