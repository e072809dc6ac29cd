// Stand-in for Minecraft's ServerPlayer: an online player of the stand-in server.
package net.minecraft.server.level

import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import java.util.UUID

/**
 * Permission level stays fixed here; Minecraft reads the operator list.
 */
class ServerPlayer(val server: MinecraftServer, name: String, private val permissionLevel: Int) {
    val name: Component = Component.literal(name)
    val uuid: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    fun hasPermissions(level: Int) = permissionLevel >= level
    fun createCommandSourceStack() = CommandSourceStack(server, this, permissionLevel)
}
