// Stand-in for the Bukkit side of a hybrid server: the online players' Bukkit view and the plugins,
// PlaceholderAPI among them.
package org.bukkit

import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Bukkit {
    /** Filled by the stand-in server as players join. */
    val players = ConcurrentHashMap<UUID, Player>()
    private val pluginManager = PluginManager(listOf(Plugin("PlaceholderAPI")))

    fun getPlayer(uuid: UUID): Player? = players[uuid]
    fun getPluginManager() = pluginManager
}
