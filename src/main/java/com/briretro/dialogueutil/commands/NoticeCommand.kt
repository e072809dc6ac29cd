/*
 * Builds and registers the /dnotice Brigadier command tree, which shows Pixelmon notice overlays
 * to online players, hides them, lists and reloads notice configs, and prints help. register
 * assembles the root literal from the private builder helpers. Each direct branch parses its
 * arguments, resolves the target player by name, turns the lines argument into components and
 * passes them to NoticeManager. The config branch instead looks up a stored config by id. Every
 * branch except help and the bare direct literal is gated by a PermissionHelper check in requires.
 * Executors return 1 on success and 0 after sending a failure message.
 */
package com.briretro.dialogueutil.commands

import com.briretro.dialogueutil.config.DialogueConfigManager
import com.briretro.dialogueutil.managers.NoticeManager
import com.briretro.dialogueutil.papi.PlaceholderManager
import com.briretro.dialogueutil.util.PermissionHelper
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.pixelmonmod.pixelmon.api.overlay.notice.EnumOverlayLayout
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.item.ItemParser
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.neoforged.fml.loading.FMLPaths

/**
 * Holds no state of its own. The subcommands exist only after register has been called with the
 * server's dispatcher, and all other members are private helpers that register uses.
 */
object NoticeCommand {

    // Permission nodes
    private const val BASE_PERM = "dialogueutil.notice"
    /**
     * TEXT, POKEMON and ITEM each gate one direct subcommand, while the base node gates only hide
     * and list.
     */
    private const val TEXT_PERM = "dialogueutil.notice.text"
    private const val POKEMON_PERM = "dialogueutil.notice.pokemon"
    private const val ITEM_PERM = "dialogueutil.notice.item"
    /**
     * Gates the whole config branch, including the config-id suggestions beneath it.
     */
    private const val CONFIG_PERM = "dialogueutil.notice.config"
    /**
     * Required only by reload, which rereads files from disk.
     */
    private const val ADMIN_PERM = "dialogueutil.notice.admin"

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("dnotice")
                // Direct commands
                .then(directCommands())

                // Config-based commands
                .then(configCommand())

                // Hide notice
                .then(
                    Commands.literal("hide")
                        .requires { PermissionHelper.hasPermission(it, BASE_PERM) }
                        .executes { ctx ->
                            val player = ctx.source.playerOrException
                            // playerOrException throws when the source is not a player, such as
                            // the console, and Brigadier reports that as a command error. So hide
                            // only ever targets the sender's own overlay.
                            NoticeManager.hideNotice(player)
                            // The false flag keeps this feedback with the sender instead of
                            // broadcasting it to other operators and the server log.
                            ctx.source.sendSuccess({ Component.literal("§aHiding active notice overlay") }, false)
                            1
                        }
                )

                // Reload command
                .then(
                    Commands.literal("reload")
                        .requires { PermissionHelper.hasPermission(it, ADMIN_PERM) }
                        .executes { ctx ->
                            reloadConfigs(ctx.source)
                            // Always returns 1, even when reloadConfigs caught an exception and
                            // sent a failure message.
                            1
                        }
                )

                // List notices
                .then(
                    Commands.literal("list")
                        .requires { PermissionHelper.hasPermission(it, BASE_PERM) }
                        .executes { ctx ->
                            listNotices(ctx.source)
                            1
                        }
                )

                // Help command
                .then(
                    Commands.literal("help")
                        .executes { ctx ->
                            showHelp(ctx.source)
                            // help has no requires, so any source can run it, even without the
                            // base node.
                            1
                        }
                )
        )
    }

    // Direct commands (without config files)
    private fun directCommands(): LiteralArgumentBuilder<CommandSourceStack> {
        // The direct literal has no permission check of its own; each of its three children checks
        // its own node. A sender holding none of those nodes can reach direct but has no usable
        // subcommand under it.
        return Commands.literal("direct")
            .then(textCommand())
            .then(pokemonCommand())
            .then(itemCommand())
    }

    private fun textCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        // Text notices always use the LEFT_AND_RIGHT layout, so unlike the pokemon and item
        // branches this one takes no layout argument.
        return Commands.literal("text")
            .requires { PermissionHelper.hasPermission(it, TEXT_PERM) }
            .then(
                Commands.argument("player", StringArgumentType.word())
                    .suggests { ctx, builder ->
                        ctx.source.server.playerList.players.forEach {
                            // Suggestions list the online player names, but the argument is a free
                            // word. Any name can be typed, and it is only checked when the command
                            // runs.
                            builder.suggest(it.name.string)
                        }
                        builder.buildFuture()
                    }
                    .then(
                        Commands.argument("duration", IntegerArgumentType.integer(1))
                            .then(
                                Commands.argument("lines", StringArgumentType.greedyString())
                                    .executes { ctx ->
                                        val targetName = StringArgumentType.getString(ctx, "player")
                                        // Lookup is by exact player name. An offline or misspelled
                                        // name ends the command with result 0 before any other
                                        // argument is read.
                                        val player = ctx.source.server.playerList.getPlayerByName(targetName)
                                            ?: run {
                                                ctx.source.sendFailure(Component.literal("Player not found"))
                                                return@executes 0
                                            }

                                        // integer(1) rejects zero and negative values during
                                        // parsing, so duration is at least 1 here. It is widened
                                        // to Long for NoticeManager.
                                        val duration = IntegerArgumentType.getInteger(ctx, "duration").toLong()
                                        val linesStr = StringArgumentType.getString(ctx, "lines")

                                        // The split pattern is the two characters backslash and n
                                        // as typed in chat, not a real newline, so "&aHi\n&7there"
                                        // yields the lines "§aHi" and "§7there". The & replacement
                                        // runs before placeholders are resolved, so text inserted
                                        // by a placeholder is not recoloured.
                                        val lines = linesStr.split("\\n").map { line ->
                                            Component.literal(PlaceholderManager.parsePlaceholders(line.replace('&', '§'), player))
                                        }

                                        NoticeManager.showTextNotice(
                                            player,
                                            EnumOverlayLayout.LEFT_AND_RIGHT,
                                            lines,
                                            duration
                                        )

                                        // The true flag lets the confirmation also reach other
                                        // operators and the log, unlike the hide, list and help
                                        // feedback.
                                        ctx.source.sendSuccess(
                                            { Component.literal("Showing text notice to ${player.name.string}") },
                                            true
                                        )
                                        1
                                    }
                            )
                    )
            )
    }

    private fun pokemonCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        // The arguments run player, layout, duration, pokemon, use3d, lines. lines is greedy, so
        // it has to be last and takes the rest of the input, spaces included.
        return Commands.literal("pokemon")
            .requires { PermissionHelper.hasPermission(it, POKEMON_PERM) }
            .then(
                Commands.argument("player", StringArgumentType.word())
                    .suggests { ctx, builder ->
                        ctx.source.server.playerList.players.forEach {
                            builder.suggest(it.name.string)
                        }
                        builder.buildFuture()
                    }
                    .then(
                        Commands.argument("layout", StringArgumentType.word())
                            .suggests { _, builder ->
                                EnumOverlayLayout.entries.forEach { builder.suggest(it.name) }
                                builder.buildFuture()
                            }
                            .then(
                                Commands.argument("duration", IntegerArgumentType.integer(1))
                                    .then(
                                        Commands.argument("pokemon", StringArgumentType.string())
                                            .then(
                                                Commands.argument("use3d", StringArgumentType.word())
                                                    .suggests { _, builder ->
                                                        builder.suggest("true")
                                                        builder.suggest("false")
                                                        builder.buildFuture()
                                                    }
                                                    .then(
                                                        Commands.argument("lines", StringArgumentType.greedyString())
                                                            .executes { ctx ->
                                                                val targetName = StringArgumentType.getString(ctx, "player")
                                                                // Same exact-name lookup as the text branch. It runs
                                                                // before the layout is validated, so a bad player is
                                                                // reported first.
                                                                val player = ctx.source.server.playerList.getPlayerByName(targetName)
                                                                    ?: run {
                                                                        ctx.source.sendFailure(Component.literal("Player not found"))
                                                                        return@executes 0
                                                                    }

                                                                val layoutName = StringArgumentType.getString(ctx, "layout")
                                                                val layout = try {
                                                                    // valueOf is case-sensitive and needs the exact
                                                                    // constant name as suggested. A lowercase layout
                                                                    // falls into the catch and the command returns 0.
                                                                    EnumOverlayLayout.valueOf(layoutName)
                                                                } catch (e: IllegalArgumentException) {
                                                                    ctx.source.sendFailure(Component.literal("Invalid layout: $layoutName"))
                                                                    return@executes 0
                                                                }

                                                                val duration = IntegerArgumentType.getInteger(ctx, "duration").toLong()
                                                                // The pokemon argument is a Brigadier string, so a
                                                                // spec containing spaces must be wrapped in double
                                                                // quotes. Without quotes only the first word is
                                                                // taken, and the following words shift into use3d
                                                                // and lines.
                                                                val pokemonSpec = StringArgumentType.getString(ctx, "pokemon")
                                                                // toBoolean is true only for "true" in any letter
                                                                // case. Every other word, including "yes" or a typo,
                                                                // means false without any error.
                                                                val use3d = StringArgumentType.getString(ctx, "use3d").toBoolean()
                                                                val linesStr = StringArgumentType.getString(ctx, "lines")

                                                                val lines = linesStr.split("\\n").map { line ->
                                                                    Component.literal(
                                                                        PlaceholderManager.parsePlaceholders(
                                                                            line.replace('&', '§'),
                                                                            player
                                                                        )
                                                                    )
                                                                }

                                                                // Any exception from showPokemonNotice is reported
                                                                // as an invalid spec with its message. The success
                                                                // message sits inside the same try, so an exception
                                                                // from it is reported the same way.
                                                                try {
                                                                    NoticeManager.showPokemonNotice(
                                                                        player,
                                                                        pokemonSpec,
                                                                        use3d,
                                                                        layout,
                                                                        lines,
                                                                        duration
                                                                    )

                                                                    ctx.source.sendSuccess(
                                                                        { Component.literal("Showing Pokemon notice to ${player.name.string}") },
                                                                        true
                                                                    )
                                                                    1
                                                                } catch (e: Exception) {
                                                                    ctx.source.sendFailure(Component.literal("Invalid Pokemon specification: ${e.message}"))
                                                                    0
                                                                }
                                                            }
                                                    )
                                            )
                                    )
                            )
                    )
            )
    }

    private fun itemCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        // Here lines comes before the item and is a Brigadier string, so multi-word text needs
        // double quotes. itemString is greedy and takes everything after it, which lets an item id
        // carry bracketed component data containing spaces.
        return Commands.literal("item")
            .requires { PermissionHelper.hasPermission(it, ITEM_PERM) }
            .then(
                Commands.argument("player", StringArgumentType.word())
                    .suggests { ctx, builder ->
                        ctx.source.server.playerList.players.forEach {
                            builder.suggest(it.name.string)
                        }
                        builder.buildFuture()
                    }
                    .then(
                        Commands.argument("layout", StringArgumentType.word())
                            .suggests { _, builder ->
                                EnumOverlayLayout.entries.forEach { builder.suggest(it.name) }
                                builder.buildFuture()
                            }
                            .then(
                                Commands.argument("duration", IntegerArgumentType.integer(1))
                                    .then(
                                        Commands.argument("lines", StringArgumentType.string())
                                            .then(
                                                Commands.argument("itemString", StringArgumentType.greedyString())
                                                    .executes { ctx ->
                                                        val targetName = StringArgumentType.getString(ctx, "player")
                                                        // Repeats the pokemon branch's checks in the same
                                                        // order: player first, then layout, each returning 0
                                                        // with its own message.
                                                        val player = ctx.source.server.playerList.getPlayerByName(targetName)
                                                            ?: run {
                                                                ctx.source.sendFailure(Component.literal("Player not found"))
                                                                return@executes 0
                                                            }

                                                        val layoutName = StringArgumentType.getString(ctx, "layout")
                                                        val layout = try {
                                                            EnumOverlayLayout.valueOf(layoutName)
                                                        } catch (e: IllegalArgumentException) {
                                                            ctx.source.sendFailure(Component.literal("Invalid layout: $layoutName"))
                                                            return@executes 0
                                                        }

                                                        val duration = IntegerArgumentType.getInteger(ctx, "duration").toLong()
                                                        val linesStr = StringArgumentType.getString(ctx, "lines")
                                                        val itemString = StringArgumentType.getString(ctx, "itemString")

                                                        // Lines are built before the item is parsed, so
                                                        // placeholder resolution still runs when the item
                                                        // string later turns out to be invalid.
                                                        val lines = linesStr.split("\\n").map { line ->
                                                            Component.literal(
                                                                PlaceholderManager.parsePlaceholders(
                                                                    line.replace('&', '§'),
                                                                    player
                                                                )
                                                            )
                                                        }

                                                        try {
                                                            // ItemParser needs the server's registry access to
                                                            // resolve item ids and data components. parse reads
                                                            // from a new StringReader over the whole greedy
                                                            // argument.
                                                            val parser = ItemParser(ctx.source.server.registryAccess())
                                                            val result = parser.parse(StringReader(itemString))
                                                            // The stack always holds exactly one item carrying
                                                            // the parsed components. Parse errors thrown here
                                                            // land in the catch below, together with any
                                                            // exception from showItemNotice or the success
                                                            // message.
                                                            val itemStack = ItemStack(result.item(), 1, result.components())

                                                            NoticeManager.showItemNotice(player, itemStack, layout, lines, duration)

                                                            ctx.source.sendSuccess(
                                                                { Component.literal("Showing item notice to ${player.name.string}") },
                                                                true
                                                            )
                                                            1
                                                        } catch (e: Exception) {
                                                            ctx.source.sendFailure(Component.literal("Invalid item format: ${e.message}"))
                                                            0
                                                        }
                                                    }
                                            )
                                    )
                            )
                    )
            )
    }

    // Config-based command
    private fun configCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        // Only the player and the config id are typed. Everything else about the notice comes from
        // the stored config that NoticeManager returns.
        return Commands.literal("config")
            .requires { PermissionHelper.hasPermission(it, CONFIG_PERM) }
            .then(
                Commands.argument("player", StringArgumentType.word())
                    .suggests { ctx, builder ->
                        ctx.source.server.playerList.players.forEach {
                            builder.suggest(it.name.string)
                        }
                        builder.buildFuture()
                    }
                    .then(
                        Commands.argument("configId", StringArgumentType.word())
                            .suggests { _, builder ->
                                NoticeManager.getAvailableNoticeIds().forEach { builder.suggest(it) }
                                // Suggestions come from the ids NoticeManager currently holds, so
                                // they reflect the most recent load or reload.
                                builder.buildFuture()
                            }
                            .executes { ctx ->
                                executeConfigCommand(ctx)
                            }
                    )
            )
    }

    /**
     * Resolves the player first, then the config, and returns 0 after a failure message at the
     * first step that fails. An unknown player is therefore reported even when the config id is
     * also wrong.
     */
    private fun executeConfigCommand(ctx: CommandContext<CommandSourceStack>): Int {
        val targetName = StringArgumentType.getString(ctx, "player")
        val player = ctx.source.server.playerList.getPlayerByName(targetName)
            ?: run {
                ctx.source.sendFailure(Component.literal("Player not found"))
                return 0
            }

        val configId = StringArgumentType.getString(ctx, "configId")

        // The id is logged before the lookup, so it appears in the debug output even when no such
        // config exists.
        DialogueConfigManager.debug("[DialogueUtil] Loading notice config: $configId")

        val config = NoticeManager.getNoticeConfig(configId)
            ?: run {
                ctx.source.sendFailure(Component.literal("Notice config not found: $configId"))
                return 0
            }

        // showNoticeFromConfig signals the outcome as a Boolean. A false result becomes a generic
        // failure message that names the id.
        return if (NoticeManager.showNoticeFromConfig(player, config)) {
            ctx.source.sendSuccess(
                { Component.literal("Showing notice ($configId) to ${player.name.string}") },
                true
            )
            1
        } else {
            ctx.source.sendFailure(Component.literal("Failed to show notice from config: $configId"))
            0
        }
    }

    // List command
    private fun listNotices(source: CommandSourceStack) {
        // Lists whatever ids NoticeManager holds at this moment.
        val notices = NoticeManager.getAvailableNoticeIds()

        // With no ids, the header and groups are skipped and only this single yellow message is
        // sent.
        if (notices.isEmpty()) {
            source.sendSuccess({ Component.literal("§eNo notices configured") }, false)
            return
        }

        source.sendSuccess({ Component.literal("§6Available notices:") }, false)

        // Each id is looked up again to read its type, and an id whose config lookup returns null
        // falls into the "unknown" group. groupBy keeps the groups in the order in which their
        // first id appears.
        val groupedNotices = notices.groupBy { noticeId ->
            val config = NoticeManager.getNoticeConfig(noticeId)
            config?.type ?: "unknown"
        }

        groupedNotices.forEach { (type, ids) ->
            val typeDisplay = if (type.isNotEmpty()) {
                // Only the first character is uppercased, so type "pokemon" gives the heading
                // "Pokemon notices:". An empty type is left as is and prints " notices:".
                type.replaceFirstChar { it.uppercase() }
            } else type

            source.sendSuccess({ Component.literal("§e$typeDisplay notices:") }, false)
            // Each id is a separate chat message, indented two spaces in green under its type
            // heading.
            ids.forEach { noticeId ->
                source.sendSuccess({ Component.literal("  §a$noticeId") }, false)
            }
        }
    }

    // Help command
    private fun showHelp(source: CommandSourceStack) {
        // Static text that does not follow the command tree, so it has to be edited alongside any
        // argument change. The quotes shown around pokemon and lines match the quoted string
        // arguments those branches expect.
        val helpLines = listOf(
            "§6§l=== DialogueUtil Notice Commands ===",
            "§e/dnotice direct text <player> <duration> <lines> §7- Show text notice",
            "§e/dnotice direct pokemon <player> <layout> <duration> \"<pokemon>\" <use3d> <lines> §7- Show Pokemon notice",
            "§e/dnotice direct item <player> <layout> <duration> \"<lines>\" <item>§7- Show item notice",
            "§e/dnotice config <player> <configId> §7- Show notice from config",
            "§e/dnotice hide §7- Hide current notice",
            "§e/dnotice list §7- List available notices",
            "§e/dnotice reload §7- Reload notice configs",
            "",
            "§7Notes:",
            "§7- Supports color codes with &",
            "§7- Supports %player_name% and PlaceholderAPI placeholders"
        )

        // Each entry goes out as its own message, and the empty entry produces a blank spacer
        // line.
        helpLines.forEach { line ->
            source.sendSuccess({ Component.literal(line) }, false)
        }
    }

    // Reload command
    private fun reloadConfigs(source: CommandSourceStack) {
        try {
            // The directory is resolved on every reload as a dialogueutil folder under the
            // loader's config directory.
            val configDir = FMLPaths.CONFIGDIR.get().resolve("dialogueutil").toFile()
            // DialogueConfigManager is reinitialised first, then the notice configs are reloaded
            // from the same directory.
            DialogueConfigManager.init(configDir)
            NoticeManager.loadNoticeConfigs(configDir)
            // Success is reported only if both steps finished without throwing.
            source.sendSuccess({ Component.literal("§aSuccessfully reloaded DialogueUtil configs.") }, true)
        } catch (e: Exception) {
            // Any exception from either step is shown to the sender. If loadNoticeConfigs is the
            // step that throws, init has already run.
            source.sendFailure(Component.literal("Failed to reload configs: ${e.message}"))
        }
    }
}
