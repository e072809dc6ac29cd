/*
 * Mod entry point: it listens for command registration to hand the dispatcher to ModCommands, and
 * on server start prepares the config folder and loads dialogues and notices from it.
 */
package com.briretro.dialogueutil

import com.briretro.dialogueutil.commands.ModCommands
import com.briretro.dialogueutil.config.DialogueConfigManager
import com.briretro.dialogueutil.managers.NoticeManager
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.server.ServerStartingEvent

@Mod("dialogueutil")
class DialogueUtil {
    init {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent::class.java) { ModCommands.register(it.dispatcher) }
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent::class.java) {
            // The same folder that the reload commands read; default files are written on a first start.
            val configDir = FMLPaths.CONFIGDIR.get().resolve("dialogueutil").toFile()
            // Needed before the loaders, since DialogueConfigManager writes missing default files
            // into this folder.
            configDir.mkdirs()
            DialogueConfigManager.init(configDir)
            NoticeManager.loadNoticeConfigs(configDir)
        }
    }
}
