// Stand-in for Mojang's Brigadier command library (not served by any registry here): a small command
// tree that parses typed lines for real, for the stand-in server.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class StringReader(val string: String) {
    var cursor = 0
    val remaining: String get() = string.substring(cursor)
    fun canRead() = cursor < string.length
    fun peek() = string[cursor]
    fun skip() { cursor++ }

    /**
     * Reads up to the next space; Brigadier's reader stops at any character other than letters,
     * digits and _ - . +.
     */
    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && peek() != ' ') skip()
        return string.substring(start, cursor)
    }

    /** A quoted string (no escapes) or a single word. */
    fun readString(): String {
        if (!canRead() || peek() != '"') return readUnquotedString()
        val start = cursor + 1
        val end = string.indexOf('"', start)
        if (end < 0) throw CommandSyntaxException("Unclosed quoted string")
        cursor = end + 1
        return string.substring(start, end)
    }
}

/** A literal (type null) or an argument node of the command tree. */
class CommandNode<S>(
    val name: String,
    private val type: ArgumentType<*>?,
    val requirement: (S) -> Boolean,
    val command: Command<S>?,
    private val suggestions: SuggestionProvider<S>?
) {
    val children = LinkedHashMap<String, CommandNode<S>>()
    val isLiteral get() = type == null

    fun addChild(node: CommandNode<S>) {
        val existing = children[node.name]
        if (existing == null) children[node.name] = node else node.children.values.forEach(existing::addChild)
    }

    /** Reads this node's token into the context, or throws. */
    fun parse(reader: StringReader, context: CommandContext<S>) {
        if (type == null) {
            if (reader.readUnquotedString() != name) throw CommandSyntaxException("Unknown or incomplete command")
        } else {
            context.arguments[name] = type.parse(reader) ?: ""
        }
    }

    fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder) {
        if (type == null) builder.suggest(name) else suggestions?.getSuggestions(context, builder)?.join()
    }
}

class CommandDispatcher<S> {
    val root = CommandNode<S>("", null, { true }, null, null)

    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> = command.build().also(root::addChild)

    /** Parses the line for the source and runs the command it reaches. */
    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val context = CommandContext(source)
        var node = root
        // Takes the first child that parses, unlike Brigadier, which tries every branch and keeps
        // the best parse.
        while (true) {
            if (node !== root) {
                if (!reader.canRead()) {
                    val command = node.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
                    return command.run(context)
                }
                if (reader.peek() != ' ') throw CommandSyntaxException("Expected whitespace to end one argument: $input")
                reader.skip()
            }
            val start = reader.cursor
            var error = CommandSyntaxException("Unknown or incomplete command: $input")
            // Literals are tried before arguments; an argument's own error is the one reported.
            node = node.children.values.filter { it.requirement(source) }.sortedBy { !it.isLiteral }
                .firstOrNull { child ->
                    reader.cursor = start
                    try { child.parse(reader, context); true } catch (e: CommandSyntaxException) { if (!child.isLiteral) error = e; false }
                } ?: throw error
        }
    }

    /** What tab completion offers the source for the partial line. */
    fun suggest(input: String, source: S): List<String> {
        val results = LinkedHashSet<String>()
        fun walk(node: CommandNode<S>, start: Int, context: CommandContext<S>) {
            for (child in node.children.values.filter { it.requirement(source) }) {
                if (' ' !in input.substring(start)) {
                    val builder = SuggestionsBuilder(input, start)
                    child.listSuggestions(context, builder)
                    results += builder.build().list
                    continue
                }
                val reader = StringReader(input).also { it.cursor = start }
                val parsed = runCatching { child.parse(reader, context) }.isSuccess
                if (parsed && reader.canRead() && reader.peek() == ' ') walk(child, reader.cursor + 1, context)
            }
        }
        walk(root, 0, CommandContext(source))
        return results.toList()
    }
}
