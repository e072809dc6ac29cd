// Stand-in for the PlaceholderAPI plugin: resolves %player_name% and %player_uuid% from the player and
// leaves other placeholders as they are.
package me.clip.placeholderapi

import org.bukkit.entity.Player

object PlaceholderAPI {
    fun setPlaceholders(player: Player, text: String) =
        text.replace("%player_name%", player.name).replace("%player_uuid%", player.uniqueId.toString())
}
