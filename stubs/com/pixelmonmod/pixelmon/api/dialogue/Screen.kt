// Stand-in for Pixelmon's dialogue screens: a dialogue with buttons and an input box, each open on one
// player's client until a click, a submitted text, Escape or a close.
package com.pixelmonmod.pixelmon.api.dialogue

import net.minecraft.server.level.ServerPlayer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DialogueButton(val text: String, val onClick: (ServerPlayer) -> Unit)

sealed class Screen(val title: String, val text: String) {
    protected abstract fun describe(): String

    /**
     * Opening here only records the screen and logs a line, whereas Pixelmon sends the screen to
     * the player's client.
     */
    fun open(player: ServerPlayer) {
        open[player.uuid] = this
        player.server.show(player.name.string, describe())
    }

    companion object {
        private val open = ConcurrentHashMap<UUID, Screen>()

        fun close(player: ServerPlayer) {
            if (open.remove(player.uuid) != null) player.server.show(player.name.string, "screen closed")
        }

        /** Clicks the n-th button (from 1): the dialogue closes, then the button's handler runs. */
        fun click(player: ServerPlayer, n: Int) {
            val button = (open[player.uuid] as? Dialogue)?.buttons?.getOrNull(n - 1)
                ?: return player.server.show(player.name.string, "failure: no button $n on an open dialogue")
            close(player)
            button.onClick(player)
        }

        fun submit(player: ServerPlayer, text: String) {
            val input = open[player.uuid] as? DialogueInput
                ?: return player.server.show(player.name.string, "failure: no input screen open")
            close(player)
            input.onSubmit(player, text)
        }

        fun escape(player: ServerPlayer) {
            val screen = open[player.uuid] ?: return
            if (screen is DialogueInput && !screen.closeOnEscape) player.server.show(player.name.string, "input screen stays open")
            else close(player)
        }
    }
}

class Dialogue(title: String, text: String, val buttons: List<DialogueButton>) : Screen(title, text) {
    override fun describe() = "dialogue \"$title\": $text" + buttons.withIndex().joinToString("") { " [${it.index + 1}] ${it.value.text}" }
}

class DialogueInput(
    title: String,
    text: String,
    val closeOnEscape: Boolean,
    val onSubmit: (ServerPlayer, String) -> Unit
) : Screen(title, text) {
    override fun describe() = "input screen \"$title\": $text (Escape ${if (closeOnEscape) "closes" else "stays"})"
}
