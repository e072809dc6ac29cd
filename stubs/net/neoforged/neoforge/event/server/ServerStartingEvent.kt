// Stand-in for NeoForge's ServerStartingEvent.
package net.neoforged.neoforge.event.server

import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.Event

class ServerStartingEvent(val server: MinecraftServer) : Event()
