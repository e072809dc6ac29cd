/*
 * Builds Pixelmon screen objects and opens them for one player. Plain dialogues have no buttons,
 * choice dialogues have buttons that call the given lambdas, and input screens have a callback
 * that turns a command template into a server command.
 */
package com.briretro.dialogueutil.managers

import com.pixelmonmod.pixelmon.api.dialogue.Dialogue
import com.pixelmonmod.pixelmon.api.dialogue.DialogueButton
import com.pixelmonmod.pixelmon.api.dialogue.DialogueInput
import com.pixelmonmod.pixelmon.api.dialogue.Screen
import net.minecraft.server.level.ServerPlayer

/** Opens and closes Pixelmon dialogue screens for a player. */
object DialogueManager {
    fun createBasicDialogue(player: ServerPlayer, title: String, message: String) =
        Dialogue(title, message, emptyList()).open(player)

    /**
     * Buttons keep list order. The player passed to each click handler is ignored, so every action
     * must close over what it needs.
     */
    fun createChoiceDialogue(player: ServerPlayer, title: String, text: String, choices: List<Pair<String, () -> Unit>>) =
        Dialogue(title, text, choices.map { (label, action) -> DialogueButton(label) { action() } }).open(player)

    /** The submitted text replaces {input} in the template, which runs as the player or the console. */
    fun createInputDialogue(
        player: ServerPlayer,
        title: String,
        message: String,
        commandTemplate: String,
        usePlayerSource: Boolean,
        closeOnEsc: Boolean
    ) = DialogueInput(title, message, closeOnEsc) { _, input ->
        val command = commandTemplate.replace("{player}", player.name.string).replace("{input}", input)
        // {player} is replaced before {input}, so typed text containing {player} stays literal.
        // The player source runs with that player's permissions.
        val source = if (usePlayerSource) player.createCommandSourceStack() else player.server.createCommandSourceStack()
        player.server.commands.performPrefixedCommand(source, command)
    }.open(player)

    fun closeDialogue(player: ServerPlayer) = Screen.close(player)
}
