// Stand-in for Minecraft's Commands and CommandSourceStack: runs command lines through the dispatcher
// and shows feedback to whoever ran them.
package net.minecraft.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

class CommandSourceStack(val server: MinecraftServer, val player: ServerPlayer?, private val permissionLevel: Int) {
    val textName: String get() = player?.name?.string ?: "console"
    val playerOrException: ServerPlayer
        get() = player ?: throw CommandSyntaxException("A player is required to run this command here")

    fun hasPermission(level: Int) = permissionLevel >= level

    /** With broadcast, online operators other than the source see it too. */
    fun sendSuccess(message: () -> Component, broadcast: Boolean) {
        val text = message().string
        server.show(textName, text)
        if (broadcast) server.playerList.players.filter { it !== player && it.hasPermissions(2) }
            .forEach { server.show(it.name.string, "[$textName: $text]") }
    }

    fun sendFailure(message: Component) = server.show(textName, "failure: ${message.string}")
}

class Commands {
    val dispatcher = CommandDispatcher<CommandSourceStack>()

    /** Runs the line, with or without a leading slash, as the source. */
    fun performPrefixedCommand(source: CommandSourceStack, command: String) {
        val line = command.removePrefix("/")
        // Prints the line first, which Minecraft does not; on a syntax error Minecraft also shows
        // where in the line parsing failed, while this stub gives only the message.
        source.server.show(source.textName, "runs /$line")
        try {
            dispatcher.execute(line, source)
        } catch (e: CommandSyntaxException) {
            source.sendFailure(Component.literal(e.message ?: ""))
        } catch (e: Exception) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: $e"))
        }
    }

    companion object {
        fun literal(name: String) = LiteralArgumentBuilder<CommandSourceStack>(name)
        fun <T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<CommandSourceStack, T>(name, type)
    }
}
