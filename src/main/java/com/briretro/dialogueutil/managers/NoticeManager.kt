/*
 * Reads notice definitions from notices.yml into an in-memory map and shows them to players as
 * Pixelmon notice overlays with text, a Pokémon or an item, then runs any commands set for that
 * notice. loadNoticeConfigs must run before a lookup by id finds anything, and each load clears
 * and refills the map. Every show method first cancels the player's stored timer, then sends the
 * overlay, then launches a coroutine that hides it after the duration. activeNotices holds one
 * timer per player UUID, and only the timer still stored there may hide the notice.
 */
package com.briretro.dialogueutil.managers

import com.briretro.dialogueutil.config.DialogueConfigManager
import com.briretro.dialogueutil.papi.PlaceholderManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.yaml.snakeyaml.Yaml
import com.mojang.brigadier.StringReader
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy
import com.pixelmonmod.pixelmon.api.overlay.notice.EnumOverlayLayout
import com.pixelmonmod.pixelmon.api.overlay.notice.NoticeOverlay
import net.minecraft.commands.arguments.item.ItemParser
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages notice display functionality with text, pokemon, and item support
 */
object NoticeManager {
    /**
     * One parser instance is reused for every load.
     */
    private val yaml = Yaml()
    /**
     * Keyed by each entry's name under "notices". Type-specific fields are set on the stored
     * object after it is built.
     */
    private val noticeConfigs = mutableMapOf<String, NoticeConfig>()
    /**
     * At most one dismissal job per player. An entry is removed when a new notice cancels it or
     * when the notice is hidden.
     */
    private val activeNotices = ConcurrentHashMap<UUID, Job>()
    /**
     * SupervisorJob keeps one failed dismissal coroutine from cancelling the others, and the
     * Default dispatcher keeps the delays off the server thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    /**
     * A missing file is created and filled with the sample notices, so a first run still loads
     * four ids.
     */
    fun loadNoticeConfigs(configDir: File) {
        val noticesFile = File(configDir, "notices.yml")
        if (!noticesFile.exists()) {
            noticesFile.createNewFile()
            createDefaultConfig(noticesFile)
        }
        loadNotices(noticesFile)
    }
    
    /**
     * Colours use '&' codes here, and loadNotices turns them into '§' when it reads the file.
     */
    private fun createDefaultConfig(noticesFile: File) {
        val defaultConfig = """
            # Notice Configurations for DialogueUtil
            notices:
              # Text-only notices
              welcome:
                type: text
                duration: 10
                lines:
                  - "&6&lWelcome to the server!"
                  - "&eThank you for joining us"
                  - "&aEnjoy your stay"
              
              rules:
                type: text
                duration: 15
                lines:
                  - "&c&lServer Rules"
                  - "&e1. Be respectful to other players"
                  - "&e2. No cheating or exploiting"
                  - "&e3. Have fun!"
              
              # Pokemon notices
              economics_professor_pikachu:
                type: pokemon
                layout: LEFT_AND_RIGHT
                duration: 12
                pokemon: "pikachu form:phd"
                use3d: false
                lines:
                  - "&6&lBalance:"
                  - "&e%vault_eco_balance%"
              
              # Item notices with components
              master_ball:
                type: item
                layout: LEFT_AND_RIGHT
                duration: 8
                item: "pixelmon:poke_ball"
                components: "[pixelmon:poke_ball=master_ball]"
                name: "&dMaster Ball"
                lines:
                  - "&6&lMaster Ball"
                  - "&eThe ultimate Pokeball"
                  - "&aGuaranteed catch rate!"
        """.trimIndent()
        
        // Overwrites the empty file that was just created.
        noticesFile.writeText(defaultConfig)
    }
    
    private fun loadNotices(noticesFile: File) {
        noticesFile.inputStream().use { inputStream ->
            val data = yaml.load<Any?>(inputStream) as? Map<*, *>
            // If the root is not a mapping or has no "notices" mapping, this returns before the
            // clear below, so the notices already loaded stay in place.
            @Suppress("UNCHECKED_CAST")
            val noticesData = data?.get("notices") as? Map<String, Any> ?: return
            // Clearing only after the section is found means a reload drops any ids that are no
            // longer in the file.
            noticeConfigs.clear()
            
            noticesData.forEach { (id, config) ->
                try {
                    // An entry that is empty or not a mapping fails this cast and skips only itself.
                    @Suppress("UNCHECKED_CAST")
                    val configData = config as Map<String, Any>
                    // A missing type counts as text. Any other unknown type is still stored and is
                    // shown by the text branch of showNoticeFromConfig.
                    val type = configData["type"] as? String ?: "text"
                    // valueOf is case-sensitive, so "left_and_right" or a missing value both end
                    // up as LEFT_AND_RIGHT.
                    val layout = try {
                        EnumOverlayLayout.valueOf(configData["layout"] as? String ?: "LEFT_AND_RIGHT")
                    } catch (e: IllegalArgumentException) {
                        EnumOverlayLayout.LEFT_AND_RIGHT
                    }
                    // Only a YAML integer is accepted. A decimal such as 7.5 or a quoted "7" falls
                    // back to 10 seconds.
                    val duration = (configData["duration"] as? Int)?.toLong() ?: 10L
                    // Non-string items are dropped. Every '&' becomes '§', so "&6&lBalance:"
                    // becomes "§6§lBalance:" and a literal '&' cannot be kept.
                    val lines = when (val linesRaw = configData["lines"]) {
                        is List<*> -> {
                            val stringLines = linesRaw.filterIsInstance<String>()
                            stringLines.map { line -> line.replace('&', '§') }
                        }
                        else -> listOf("§cMissing or invalid lines configuration")
                    }
                    // Parse commands with optional [console]/[player] prefix
                    val commands = (configData["commands"] as? List<*>)?.map { raw ->
                        val cmd = raw as String
                        // Each command becomes a pair of its text and whether the player runs it.
                        // "[console]say hi" gives ("say hi", false), and text with no prefix runs
                        // as the player. A non-string entry throws on the cast above, and the
                        // catch below then skips the whole notice.
                        when {
                            cmd.startsWith("[console]") -> {
                                cmd.substring("[console]".length) to false
                            }
                            cmd.startsWith("[player]") -> {
                                cmd.substring("[player]".length) to true
                            }
                            else -> cmd to true
                        }
                    } ?: emptyList()
                    
                    // The notice is built with the shared fields before the type-specific fields
                    // are filled in below.
                    val noticeConfig = NoticeConfig(
                        id = id,
                        type = type,
                        layout = layout,
                        durationSeconds = duration,
                        lines = lines,
                        commands = commands
                    )
                    
                    // Handle type-specific fields
                    when (type) {
                        "pokemon" -> {
                            // A pokemon notice with no spec shows "pikachu", and use3d defaults to
                            // a 2D sprite.
                            noticeConfig.pokemonSpec = configData["pokemon"] as? String ?: "pikachu"
                            noticeConfig.use3d = configData["use3d"] as? Boolean ?: false
                        }
                        "item" -> {
                            // An item notice with no item id is never stored.
                            val itemId = configData["item"] as? String
                            if (itemId == null) {
                                DialogueConfigManager.debug("[DialogueUtil] Missing item ID in notice config: $id")
                                // Returns from this lambda call only, so loading goes on with the
                                // next id.
                                return@forEach
                            }
                            noticeConfig.itemId = itemId
                            noticeConfig.itemName = (configData["name"] as? String)?.replace('&', '§')
                            // Kept raw and joined straight onto the item id when the notice is
                            // shown, so it must be written in item-argument syntax starting with
                            // '['.
                            noticeConfig.itemComponents = configData["components"] as? String
                        }
                    }
                    
                    noticeConfigs[id] = noticeConfig
                    DialogueConfigManager.debug("[DialogueUtil] Loaded notice config: $id (type: $type)")
                } catch (e: Exception) {
                    // A bad entry is only logged at debug level, and the other entries still load.
                    DialogueConfigManager.debug("[DialogueUtil] Failed to load notice $id: ${e.message}")
                }
            }
        }
    }
    
    fun getNoticeConfig(id: String): NoticeConfig? = noticeConfigs[id]
    
    /**
     * Returns the map's live key view, which changes when the configs are reloaded.
     */
    fun getAvailableNoticeIds(): Set<String> = noticeConfigs.keys
    
    fun getNoticesByType(type: String): List<String> = noticeConfigs.filter { it.value.type == type }.keys.toList()
    
    /**
     * Returns false for an unknown id and logs nothing.
     */
    fun showNoticeFromConfig(player: ServerPlayer, configId: String): Boolean {
        val config = noticeConfigs[configId] ?: return false
        return showNoticeFromConfig(player, config)
    }
    
    /**
     * Returns false when an item id is missing, when the item string fails to parse, or when the
     * Pokémon spec fails (showPokemonNotice throws that error to the catch below). Otherwise it
     * returns true, because the three show methods catch their own errors.
     */
    fun showNoticeFromConfig(player: ServerPlayer, config: NoticeConfig): Boolean {
        try {
            // Parse placeholders in lines
            val processedLines = config.lines.map { line ->
                Component.literal(PlaceholderManager.parsePlaceholders(line, player))
            }
            
            DialogueConfigManager.debug("[DialogueUtil] Showing notice type: ${config.type}, lines: ${config.lines.size}")
            
            val result = when (config.type) {
                "pokemon" -> {
                    // This fallback also covers configs built in code without a spec.
                    val pokemonSpec = config.pokemonSpec ?: "pikachu"
                    DialogueConfigManager.debug("[DialogueUtil] Creating Pokemon notice with spec: $pokemonSpec, use3d: ${config.use3d}")
                    
                    showPokemonNotice(player, pokemonSpec, config.use3d ?: false, config.layout, processedLines, config.durationSeconds)
                    true
                }
                "item" -> {
                    val itemId = config.itemId ?: run {
                        DialogueConfigManager.debug("[DialogueUtil] Missing item ID in config")
                        // This non-local return leaves showNoticeFromConfig itself, so the
                        // configured commands are skipped.
                        return false
                    }
                    
                    // For example, "pixelmon:poke_ball" plus "[pixelmon:poke_ball=master_ball]"
                    // gives "pixelmon:poke_ball[pixelmon:poke_ball=master_ball]".
                    val itemString = itemId + (config.itemComponents ?: "")
                    
                    val itemStack = try {
                        // The server's registry access lets the parser resolve the item id and its
                        // component types. A malformed string throws here.
                        val parseResult = ItemParser(player.server.registryAccess()).parse(StringReader(itemString))
                        // Always a single item, carrying the parsed components.
                        ItemStack(parseResult.item(), 1, parseResult.components())
                    } catch (e: Exception) {
                        DialogueConfigManager.debug("[DialogueUtil] Failed to parse item '$itemString': ${e.message}")
                        return false
                    }
                    
                    // Set custom name if provided
                    config.itemName?.let { name ->
                        itemStack.set(DataComponents.CUSTOM_NAME, Component.literal(name))
                    }
                    
                    showItemNotice(player, itemStack, config.layout, processedLines, config.durationSeconds)
                    true
                }
                else -> {
                    showTextNotice(player, config.layout, processedLines, config.durationSeconds)
                    true
                }
            }

            // Execute configured commands after showing the notice
            if (config.commands.isNotEmpty()) {
                // Commands run only after a show path finished without returning false. Because
                // one try wraps the whole loop, the first failing command stops the rest.
                try {
                    for ((cmd, playerExecuted) in config.commands) {
                        // A player-run command uses that player's own source and permissions,
                        // while a console command uses the server's source.
                        val source = if (playerExecuted) player.createCommandSourceStack() else player.server.createCommandSourceStack()
                        // Every "{player}" is replaced with the player's name, for example "give
                        // {player} dirt" becomes "give Alex dirt".
                        val finalCommand = cmd.replace("{player}", player.name.string)
                        DialogueConfigManager.debug("[DialogueUtil] Executing command: $finalCommand")
                        player.server.commands.performPrefixedCommand(source, finalCommand)
                    }
                } catch (e: Exception) {
                    DialogueConfigManager.debug("[DialogueUtil] Error executing commands: ${e.message}")
                }
            }
            return result
        } catch (e: Exception) {
            DialogueConfigManager.debug("[DialogueUtil] Error showing notice: ${e.message}")
            return false
        }
    }
    
    fun showTextNotice(player: ServerPlayer, layout: EnumOverlayLayout, lines: List<Component>, duration: Long) {
        try {
            // Cancelling first stops the old timer from hiding this new overlay early.
            cancelActiveNotice(player)

            val overlayBuilder = NoticeOverlay.builder().setEmpty().setLayout(layout)

            // An empty list still sends one empty line.
            if (lines.isEmpty()) {
                overlayBuilder.setLines(Component.empty())
            } else {
                overlayBuilder.setLines(lines)
            }

            overlayBuilder.sendTo(player)
            scheduleNoticeDismissal(player, duration)

        } catch (e: Exception) {
            DialogueConfigManager.debug("[DialogueUtil] Error showing text notice: ${e.message}")
        }
    }
    
    fun showPokemonNotice(player: ServerPlayer, pokemonSpec: String, use3d: Boolean, layout: EnumOverlayLayout, lines: List<Component>, duration: Long) {
        // The spec is parsed before the try, so a parse failure is not swallowed here.
        val parseResult = PokemonSpecificationProxy.create(pokemonSpec)
        // A spec that fails to parse throws to the caller before anything is sent, so the old
        // notice and its timer are left alone and the caller reports the failure.
        if (!parseResult.wasSuccess()) {
            DialogueConfigManager.debug("[DialogueUtil] Failed to parse pokemon spec: $pokemonSpec")
            throw IllegalArgumentException(parseResult.error)
        }
        val pokemonSpecification = parseResult.get()
        try {
            cancelActiveNotice(player)
            
            val overlayBuilder = NoticeOverlay.builder()
                .setLayout(layout)
            
            // Set the pokemon (3D or sprite based on config)
            if (use3d) {
                overlayBuilder.setPokemon3D(pokemonSpecification)
            } else {
                overlayBuilder.setPokemonSprite(pokemonSpecification)
            }
            
            if (lines.isEmpty()) {
                overlayBuilder.setLines(Component.empty())
            } else {
                overlayBuilder.setLines(lines)
            }
            
            overlayBuilder.sendTo(player)
            scheduleNoticeDismissal(player, duration)
            
        } catch (e: Exception) {
            DialogueConfigManager.debug("[DialogueUtil] Error showing Pokemon notice: ${e.message}")
        }
    }
    
    fun showItemNotice(player: ServerPlayer, itemStack: ItemStack, layout: EnumOverlayLayout, lines: List<Component>, duration: Long) {
        try {
            // Same order as the other show methods: cancel, build, send, then schedule.
            cancelActiveNotice(player)
            
            val overlayBuilder = NoticeOverlay.builder()
                .setLayout(layout)
                .setItemStack(itemStack)
            
            if (lines.isEmpty()) {
                overlayBuilder.setLines(Component.empty())
            } else {
                overlayBuilder.setLines(lines)
            }
            
            overlayBuilder.sendTo(player)
            scheduleNoticeDismissal(player, duration)
            
        } catch (e: Exception) {
            DialogueConfigManager.debug("[DialogueUtil] Error showing item notice: ${e.message}")
        }
    }
    
    /**
     * Hides the overlay and drops the stored timer, cancelling it if it is still pending.
     */
    fun hideNotice(player: ServerPlayer) {
        NoticeOverlay.hide(player)
        activeNotices.remove(player.uuid)?.cancel()
    }
    
    /**
     * Drops the timer without hiding, because a new overlay is about to be sent.
     */
    private fun cancelActiveNotice(player: ServerPlayer) {
        activeNotices.remove(player.uuid)?.cancel()
    }
    
    private fun scheduleNoticeDismissal(player: ServerPlayer, durationSeconds: Long) {
        // Seconds are turned into milliseconds, so a duration of 12 waits 12000 ms.
        val job = coroutineScope.launch {
            delay(durationSeconds * 1000)
            // The hide runs on the server thread, where notices are sent, and only while this job
            // is still the player's stored timer, so a newer notice is never hidden by an old one.
            val self = coroutineContext[Job]
            player.server.execute { if (activeNotices[player.uuid] === self) hideNotice(player) }
        }
        // Notices are shown on the server thread, so the job is stored before the hide above can
        // run, even for a duration of 0.
        activeNotices[player.uuid] = job
    }
}
