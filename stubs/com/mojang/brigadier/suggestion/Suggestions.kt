// Stand-in for Brigadier's suggestion types: collects the completions that start with the partial token.
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

class Suggestions(val list: List<String>)

class SuggestionsBuilder(input: String, start: Int) {
    private val remaining = input.substring(start)
    private val list = mutableListOf<String>()

    fun suggest(text: String): SuggestionsBuilder {
        // Filters by the typed prefix, ignoring case; Brigadier's suggest does not filter.
        if (text.startsWith(remaining, ignoreCase = true)) list += text
        return this
    }

    fun build() = Suggestions(list)
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
