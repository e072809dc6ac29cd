// Stand-in for Minecraft's chat Component: plain text.
package net.minecraft.network.chat

class Component private constructor(val string: String) {
    /**
     * Gives the plain text, unlike Minecraft's Component, whose toString shows its structure.
     */
    override fun toString() = string

    companion object {
        fun literal(text: String) = Component(text)
        fun empty() = Component("")
    }
}
