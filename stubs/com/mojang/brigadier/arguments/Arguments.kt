// Stand-in for Brigadier's string and integer argument types.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

class StringArgumentType private constructor(private val greedy: Boolean, private val quotable: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader): String = when {
        greedy -> reader.remaining.also { reader.cursor = reader.string.length }
        quotable -> reader.readString()
        else -> reader.readUnquotedString()
    }

    companion object {
        fun word() = StringArgumentType(greedy = false, quotable = false)
        fun string() = StringArgumentType(greedy = false, quotable = true)
        fun greedyString() = StringArgumentType(greedy = true, quotable = false)
        fun getString(context: CommandContext<*>, name: String) = context.getArgument(name) as String
    }
}

/**
 * Only a minimum is kept, while Brigadier's integer type also takes a maximum.
 */
class IntegerArgumentType private constructor(private val minimum: Int) : ArgumentType<Int> {
    override fun parse(reader: StringReader): Int {
        // The whole word up to a space is read; Brigadier's reader stops at the first character
        // not allowed in a number.
        val text = reader.readUnquotedString()
        val value = text.toIntOrNull() ?: throw CommandSyntaxException("Invalid integer '$text'")
        if (value < minimum) throw CommandSyntaxException("Integer must not be less than $minimum, found $value")
        return value
    }

    companion object {
        fun integer(min: Int = Int.MIN_VALUE) = IntegerArgumentType(min)
        fun getInteger(context: CommandContext<*>, name: String) = context.getArgument(name) as Int
    }
}
