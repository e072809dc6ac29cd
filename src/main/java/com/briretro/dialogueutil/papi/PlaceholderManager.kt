package com.briretro.dialogueutil.papi

import me.clip.placeholderapi.PlaceholderAPI
import net.minecraft.server.level.ServerPlayer
import org.bukkit.Bukkit

object PlaceholderManager {
    /**
     * %player_name% is always filled in; the rest go through PlaceholderAPI when its plugin is
     * enabled and the player has a Bukkit side.
     */
    fun parsePlaceholders(text: String, player: ServerPlayer): String {
        val named = text.replace("%player_name%", player.name.string)
        // Checked on every call, so PlaceholderAPI being enabled or disabled later is picked up.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI")?.isEnabled != true) return named
        val bukkitPlayer = Bukkit.getPlayer(player.uuid) ?: return named
        return PlaceholderAPI.setPlaceholders(bukkitPlayer, named)
    }
}
