// Stand-in for the Minecraft server that hosts the mod: a few online players, one server thread, the
// command dispatcher, and a console that reads lines; whatever a player or the console is shown is
// printed as a line that names who sees it.
package net.minecraft.server

import com.pixelmonmod.pixelmon.api.dialogue.Screen
import com.pixelmonmod.pixelmon.api.economy.BankAccount
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.server.level.ServerPlayer
import net.neoforged.fml.ModList
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.server.ServerStartingEvent
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import java.math.BigDecimal
import java.util.Collections
import java.util.concurrent.Executors

class RegistryAccess

class PlayerList {
    val players = mutableListOf<ServerPlayer>()
    fun getPlayerByName(name: String) = players.firstOrNull { it.name.string.equals(name, ignoreCase = true) }
}

class MinecraftServer {
    val playerList = PlayerList()
    val commands = Commands()
    /** Every line shown so far, in order. */
    val shown: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "Server thread").apply { isDaemon = true } }

    fun createCommandSourceStack() = CommandSourceStack(this, null, 4)
    fun execute(task: Runnable) = thread.execute(task)
    /**
     * A new empty object on each call, holding no registries, unlike the server's filled
     * registries in Minecraft.
     */
    fun registryAccess() = RegistryAccess()

    fun show(who: String, text: String) {
        shown += "[$who] $text"
        println("[$who] $text")
    }

    /**
     * Handles one console line on the server thread and returns when it is done: COMMAND runs as the
     * console; NAME: /COMMAND, click N, type TEXT, esc or tab PARTIAL acts as that player.
     */
    fun console(line: String) = thread.submit {
        val action = Regex("(\\S+): (\\S+) ?(.*)").matchEntire(line)
        val player = action?.let { playerList.getPlayerByName(it.groupValues[1]) }
        if (action == null) commands.performPrefixedCommand(createCommandSourceStack(), line)
        else if (player == null) show("console", "failure: no player named ${action.groupValues[1]}")
        else {
            val (_, name, verb, rest) = action.groupValues
            when {
                verb.startsWith("/") -> commands.performPrefixedCommand(player.createCommandSourceStack(), "$verb $rest".trim())
                verb == "click" -> Screen.click(player, rest.toIntOrNull() ?: 0)
                verb == "type" -> Screen.submit(player, rest)
                verb == "esc" -> Screen.escape(player)
                verb == "tab" -> show(name, "tab: " + commands.dispatcher.suggest(rest.removePrefix("/"), player.createCommandSourceStack()).joinToString(", "))
                else -> show("console", "failure: unknown action '$verb'")
            }
        }
    }.get()

    companion object {
        /**
         * Starts a server with the players given as NAME[:BALANCE[:NODES]], NODES a comma list of
         * permission nodes or "op"; loads the mods on the class path and posts the start events.
         */
        fun start(players: List<String>): MinecraftServer {
            val server = MinecraftServer()
            Bukkit.players.clear()
            for (spec in players) {
                val parts = spec.split(":")
                val op = parts.getOrNull(2) == "op"
                val player = ServerPlayer(server, parts[0], if (op) 4 else 0)
                server.playerList.players += player
                Bukkit.players[player.uuid] = Player(parts[0], player.uuid, op, parts.getOrElse(2) { "" }.split(",").toSet())
                BankAccountProxy.accounts[player.uuid] = BankAccount(player, BigDecimal(parts.getOrElse(1) { "0" }))
            }
            NeoForge.EVENT_BUS.clear()
            ModList.load(MinecraftServer::class.java.classLoader)
            NeoForge.EVENT_BUS.post(RegisterCommandsEvent(server.commands.dispatcher))
            NeoForge.EVENT_BUS.post(ServerStartingEvent(server))
            server.show("console", "Done: ${server.playerList.players.size} players online")
            return server
        }
    }
}

object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = MinecraftServer.start(args.toList())
        generateSequence(::readLine).takeWhile { it.trim() != "stop" }.filter { it.isNotBlank() }.forEach { server.console(it) }
    }
}
