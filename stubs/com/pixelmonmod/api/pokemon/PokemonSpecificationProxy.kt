// Stand-in for Pixelmon's Pokemon specifications: a spec parses when its first word is a plain name.
package com.pixelmonmod.api.pokemon

class PokemonSpecification(private val spec: String) {
    override fun toString() = spec
}

class ParseAttempt<T> private constructor(private val value: T?, val error: String?) {
    fun wasSuccess() = value != null
    fun get(): T = value ?: throw IllegalStateException(error)

    companion object {
        fun <T> success(value: T) = ParseAttempt(value, null)
        fun <T> error(message: String) = ParseAttempt<T>(null, message)
    }
}

object PokemonSpecificationProxy {
    fun create(spec: String): ParseAttempt<PokemonSpecification> {
        val name = spec.trim().substringBefore(' ')
        return when {
            name.isEmpty() -> ParseAttempt.error("the specification is blank")
            !name.matches(Regex("[A-Za-z][A-Za-z0-9_-]*")) -> ParseAttempt.error("'$name' is not a Pokemon name")
            else -> ParseAttempt.success(PokemonSpecification(spec.trim()))
        }
    }
}
