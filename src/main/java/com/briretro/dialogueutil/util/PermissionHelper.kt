package com.briretro.dialogueutil.util

import net.minecraft.commands.CommandSourceStack
import net.minecraft.server.level.ServerPlayer
import org.bukkit.Bukkit

/**
 * A Bukkit player's answer is final, even when it is false; op level 2 counts only when there is
 * no Bukkit player.
 */
object PermissionHelper {
    /** A player by their permissions; any other source, such as the console, by op level 2. */
    fun hasPermission(source: CommandSourceStack, permission: String): Boolean =
        source.player?.let { hasPermission(it, permission) } ?: source.hasPermission(2)

    /** Through the Bukkit side's permissions, or op level 2 where the player has no Bukkit side. */
    fun hasPermission(player: ServerPlayer, permission: String): Boolean =
        Bukkit.getPlayer(player.uuid)?.hasPermission(permission) ?: player.hasPermissions(2)
}
