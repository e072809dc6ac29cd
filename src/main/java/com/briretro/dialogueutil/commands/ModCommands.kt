/*
 * Registers the /dutil command tree with Brigadier and runs its branches: a placeholder debug
 * probe, a config reload, free-text input dialogues, one-message dialogues and configured choice
 * dialogues. Each dialogue branch looks up its target player by name in the online player list,
 * reads its string arguments and passes the dialogue to DialogueManager. A choice dialogue is
 * built from a DialogueConfig looked up by id. Each option becomes a closure that checks a
 * permission, checks and takes a Pixelmon bank balance, and then runs the option's commands on the
 * server thread from a coroutine. A failed check shows an error dialogue and reopens the same
 * option list through showErrorAndReopen.
 */
package com.briretro.dialogueutil.commands

import com.briretro.dialogueutil.config.DialogueConfig
import com.briretro.dialogueutil.config.DialogueConfigManager
import com.briretro.dialogueutil.managers.DialogueManager
import com.briretro.dialogueutil.managers.NoticeManager
import com.briretro.dialogueutil.papi.PlaceholderManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.briretro.dialogueutil.util.PermissionHelper
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy
import java.math.BigDecimal
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

object ModCommands {
    private const val BASE_PERM = "dialogueutil"
    /**
     * Sub-nodes are built by suffixing the base node, so this resolves to dialogueutil.input, and
     * the player input branch checks dialogueutil.input.player.
     */
    private const val INPUT_PERM = "$BASE_PERM.input"
    private const val SIMPLE_PERM = "$BASE_PERM.simple"
    private const val CHOICE_PERM = "$BASE_PERM.choice"
    private const val ADMIN_PERM = "$BASE_PERM.admin"

    /**
     * Applies each key in the map's iteration order. Text inserted by an earlier value can be
     * matched by a later key. Example: "say {player}" with {player} to Steve gives "say Steve".
     */
    fun String.replacePlaceholders(placeholders: Map<String, String>): String {
        return placeholders.entries.fold(this) { acc, (key, value) ->
            acc.replace(key, value)
        }
    }

    /**
     * Everything hangs under the literal dutil, so a call reads /dutil choice Steve shop.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        val root = Commands.literal("dutil")
            .then(testCommand())
            .then(inputCommand())
            .then(simpleCommand())
            .then(choiceCommand())
            .then(
                Commands.literal("reload")
                    .requires { PermissionHelper.hasPermission(it, ADMIN_PERM) }
                    .executes {
                        // reloadConfigs catches and reports its own errors, so this branch returns
                        // 1 even when the reload failed.
                        reloadConfigs(it.source)
                        1
                    }
            )

        dispatcher.register(root)
        // NoticeCommand adds its own command tree to the same dispatcher.
        NoticeCommand.register(dispatcher)
    }

    /**
     * Admin-only diagnostic that reports whether PlaceholderAPI is present, then prints the raw
     * and parsed text of the greedy argument.
     */
    private fun testCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("test")
            .requires { PermissionHelper.hasPermission(it, ADMIN_PERM) }
            .then(
                Commands.argument("placeholder", StringArgumentType.greedyString())
                    .executes {
                        // Throws when the command is run from the console, and Brigadier reports
                        // this to the sender as a command error.
                        val player = it.source.playerOrException
                        val placeholder = StringArgumentType.getString(it, "placeholder")
                        
                        // The Bukkit player is looked up by the same UUID, and here it is only
                        // used to report whether the lookup found one.
                        val bukkitPlayer = org.bukkit.Bukkit.getPlayer(player.uuid)
                        
                        it.source.sendSuccess({ Component.literal("Debug Info:") }, false)
                        it.source.sendSuccess({ Component.literal("- PAPI loaded: ${net.neoforged.fml.ModList.get().isLoaded("placeholderapi")}") }, false)
                        it.source.sendSuccess({ Component.literal("- PAPI plugin enabled: ${org.bukkit.Bukkit.getPluginManager().getPlugin("PlaceholderAPI")?.isEnabled}") }, false)
                        it.source.sendSuccess({ Component.literal("- Bukkit player found: ${bukkitPlayer != null}") }, false)

                        val parsed = PlaceholderManager.parsePlaceholders(placeholder, player)
                        it.source.sendSuccess({ Component.literal("Original: $placeholder") }, false)
                        it.source.sendSuccess({ Component.literal("Parsed: $parsed") }, false)
                        1
                    }
            )
    }

    /**
     * The dialogue configs are reloaded before the notice configs. If the first step throws, the
     * notice configs stay as they were, and the exception message is sent to the caller.
     */
    private fun reloadConfigs(source: CommandSourceStack) {
        try {
            // Both managers read from <config dir>/dialogueutil.
            val configDir = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("dialogueutil").toFile()
            DialogueConfigManager.init(configDir)
            NoticeManager.loadNoticeConfigs(configDir)
            source.sendSuccess({ Component.literal("§aSuccessfully reloaded DialogueUtil configs.") }, true)
        } catch (e: Exception) {
            source.sendFailure(Component.literal("Failed to reload configs: ${e.message}"))
        }
    }

    /**
     * Builds four paths, player or console crossed with escape or stay, and each one maps to a
     * usePlayer and closeOnEsc pair. Example: /dutil input console escape Steve "Hi" "Type a name"
     * say hi calls executeInputCommand with false and true.
     */
    private fun inputCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        val cmd = Commands.literal("input")

        // This requirement sits on the player node, so it gates both the escape and the stay paths
        // beneath it. The console node has its own requirement.
        val playerCmd = Commands.literal("player")
            .requires { PermissionHelper.hasPermission(it, "$INPUT_PERM.player") }

        playerCmd.then(Commands.literal("escape")
            .then(Commands.argument("targetPlayer", StringArgumentType.string())
                .then(Commands.argument("title", StringArgumentType.string())
                    .then(Commands.argument("message", StringArgumentType.string())
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                            .executes { executeInputCommand(it, true, true) }))))
        )
        playerCmd.then(Commands.literal("stay")
            .then(Commands.argument("targetPlayer", StringArgumentType.string())
                .then(Commands.argument("title", StringArgumentType.string())
                    .then(Commands.argument("message", StringArgumentType.string())
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                            .executes { executeInputCommand(it, true, false) }))))
        )

        val consoleCmd = Commands.literal("console")
            .requires { PermissionHelper.hasPermission(it, "$INPUT_PERM.console") }

        consoleCmd.then(Commands.literal("escape")
            .then(Commands.argument("targetPlayer", StringArgumentType.string())
                .then(Commands.argument("title", StringArgumentType.string())
                    .then(Commands.argument("message", StringArgumentType.string())
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                            .executes { executeInputCommand(it, false, true) }))))
        )
        consoleCmd.then(Commands.literal("stay")
            .then(Commands.argument("targetPlayer", StringArgumentType.string())
                .then(Commands.argument("title", StringArgumentType.string())
                    .then(Commands.argument("message", StringArgumentType.string())
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                            .executes { executeInputCommand(it, false, false) }))))
        )

        cmd.then(playerCmd)
        cmd.then(consoleCmd)

        return cmd
    }

    /**
     * The target is a single word, the title is a quoted or single-word string, and the message
     * takes the rest of the input.
     */
    private fun simpleCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("simple")
            .requires { PermissionHelper.hasPermission(it, SIMPLE_PERM) }
            .then(
                Commands.argument("targetPlayer", StringArgumentType.word())
                    .suggests { context, builder ->
                        val server = context.source.server
                        // Suggestions are only hints taken from online players. Execution still
                        // resolves the name and can fail.
                        server.playerList.players.forEach { builder.suggest(it.name.string) }
                        builder.buildFuture()
                    }
                    .then(
                        Commands.argument("title", StringArgumentType.string())
                            .then(
                                Commands.argument("message", StringArgumentType.greedyString())
                                    .executes { context ->
                                        val targetPlayer = context.source.server.playerList
                                            .getPlayerByName(StringArgumentType.getString(context, "targetPlayer"))

                                        // Returning 0 marks the command as failed to Brigadier.
                                        if (targetPlayer == null) {
                                            context.source.sendFailure(Component.literal("Player not found"))
                                            return@executes 0
                                        }

                                        val title = StringArgumentType.getString(context, "title")
                                        // Only the message gets {player} replaced; the title is
                                        // used exactly as typed.
                                        val message = StringArgumentType.getString(context, "message")
                                            .replace("{player}", targetPlayer.name.string)

                                        DialogueManager.createBasicDialogue(targetPlayer, title, message)
                                        1
                                    }
                            )
                    )
            )
    }

    private fun choiceCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("choice")
            .requires { PermissionHelper.hasPermission(it, CHOICE_PERM) }
            .then(
                Commands.literal("reload")
                    .requires { PermissionHelper.hasPermission(it, ADMIN_PERM) }
                    .executes {
                        val configDir = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                            .resolve("dialogueutil")
                            .toFile()
                        DialogueConfigManager.init(configDir)
                        it.source.sendSuccess({ Component.literal("Reloaded dialogue configs") }, true)
                        1
                    }
            )
            .then(
                Commands.argument("targetPlayer", StringArgumentType.word())
                    .suggests { context, builder ->
                        val server = context.source.server
                        server.playerList.players.forEach { builder.suggest(it.name.string) }
                        builder.buildFuture()
                    }
                    .then(
                        Commands.argument("configId", StringArgumentType.word())
                            .suggests { _, builder ->
                                DialogueConfigManager.availableDialogueIds.forEach {
                                    builder.suggest(it)
                                }
                                builder.buildFuture()
                            }
                            .executes { executeChoiceCommand(it) }
                    )
            )
    }

    /**
     * Returns 1 once the dialogue is opened. All later work happens in the per-option closures,
     * when the player picks an option.
     */
    private fun executeChoiceCommand(context: CommandContext<CommandSourceStack>): Int {
        val targetPlayer = context.source.server.playerList
            .getPlayerByName(StringArgumentType.getString(context, "targetPlayer"))
        if (targetPlayer == null) {
            context.source.sendFailure(Component.literal("Player not found"))
            return 0
        }

        val configId = StringArgumentType.getString(context, "configId")
        DialogueConfigManager.debug("[DialogueUtil] Loading config: $configId")
        
        // The return inside run exits executeChoiceCommand itself, so an unknown id never opens a
        // dialogue.
        val config = DialogueConfigManager.getDialogue(configId) ?: run {
            context.source.sendFailure(Component.literal("Config not found: $configId"))
            return 0
        }

        // The list is declared before the closures are built so that each closure can hand the
        // same list back to showErrorAndReopen. The closures run only after a pick, and by then
        // addAll has filled the list.
        val choicesList = mutableListOf<Pair<String, () -> Unit>>()
        choicesList.addAll(config.choices.map { choice ->
            Pair<String, () -> Unit>(choice.text) choiceAction@{
                DialogueConfigManager.debug("[DialogueUtil] Player ${targetPlayer.name.string} selected: ${choice.text}")

                // An empty permission string means the option has no permission check.
                if (choice.permission.isNotEmpty() && !PermissionHelper.hasPermission(targetPlayer, choice.permission)) {
                    DialogueConfigManager.debug("[DialogueUtil] Permission check failed: ${choice.permission}")
                    // Per-option failure text has & turned into §. When it is null, the manager's
                    // default title and message are used instead.
                    val failTitle = choice.failureTitle?.replace('&', '§')
                        ?: DialogueConfigManager.noPermissionTitle
                    val failMsg = choice.failureMessage?.replace('&', '§')
                        ?: DialogueConfigManager.getNoPermissionMessage(choice.permission)
                    showErrorAndReopen(context, config, choicesList, targetPlayer, failTitle, failMsg)
                    return@choiceAction
                }

                // A null price becomes 0, so the option is free. A price of 150 becomes BigDecimal
                // 150.
                val priceAmount = BigDecimal.valueOf(choice.price?.toLong() ?: 0)
                val account = BankAccountProxy.getBankAccountNow(targetPlayer)
                // With no bank account the balance counts as zero, so any positive price fails the
                // funds check.
                val balance = account?.balance ?: BigDecimal.ZERO

                DialogueConfigManager.debug("[DialogueUtil] Price check — required: $priceAmount, balance: $balance")

                // A zero price skips both the funds check and the deduction.
                if (priceAmount > BigDecimal.ZERO) {
                    if (priceAmount > balance) {
                        DialogueConfigManager.debug("[DialogueUtil] Insufficient funds")
                        showErrorAndReopen(context, config, choicesList, targetPlayer,
                            DialogueConfigManager.noMoneyTitle,
                            DialogueConfigManager.getNoMoneyMessage(choice.price!!))
                        return@choiceAction
                    }
                    DialogueConfigManager.debug("[DialogueUtil] Taking $priceAmount from player's balance")
                    account?.take(priceAmount)
                }

                // balance was read before the deduction. With a balance of 500 and a price of 100,
                // {balance} becomes "500".
                val placeholders = mapOf(
                    "{player}" to targetPlayer.name.string,
                    "{balance}" to balance.toString()
                )

                DialogueConfigManager.debug("[DialogueUtil] Executing commands with placeholders: $placeholders")

                // The commands start 200 ms after the pick, in their configured order, on a fresh
                // scope that is not tied to the command.
                CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
                    delay(200)
                    choice.commands.forEach { (cmd, runAsPlayer) ->
                        val execSource = if (runAsPlayer)
                            targetPlayer.createCommandSourceStack()
                        else
                            context.source.server.createCommandSourceStack()

                        val finalCmd = cmd.replacePlaceholders(placeholders)
                        DialogueConfigManager.debug("[DialogueUtil] Executing: $finalCmd (${if (runAsPlayer) "player" else "console"})")
                        // Execution is handed to the server thread. The following 100 ms delay
                        // spaces out when each command is submitted.
                        context.source.server.execute {
                            context.source.server.commands.performPrefixedCommand(execSource, finalCmd)
                        }
                        delay(100)
                    }
                }
            }
        })

        DialogueConfigManager.debug("[DialogueUtil] Opening choice dialogue for ${targetPlayer.name.string}")
        // The title and message are passed here as stored, while showErrorAndReopen converts & to
        // § when it reopens the dialogue.
        DialogueManager.createChoiceDialogue(
            player = targetPlayer,
            title = config.title,
            text = config.message,
            choices = choicesList
        )
        return 1
    }

    /**
     * usePlayer and closeOnEsc come from the path taken in inputCommand. The command template is
     * passed through unchanged for DialogueManager to use.
     */
    private fun executeInputCommand(
        context: CommandContext<CommandSourceStack>,
        usePlayer: Boolean,
        closeOnEsc: Boolean
    ): Int {
        val targetPlayer = context.source.server.playerList
            .getPlayerByName(StringArgumentType.getString(context, "targetPlayer"))

        if (targetPlayer == null) {
            context.source.sendFailure(Component.literal("Player not found"))
            return 0
        }

        val title = StringArgumentType.getString(context, "title")
        // Title and message need quotes to contain spaces, while command takes the rest of the
        // input as typed.
        val message = StringArgumentType.getString(context, "message")
        val command = StringArgumentType.getString(context, "command")

        DialogueManager.createInputDialogue(
            player = targetPlayer,
            title = title,
            message = message,
            commandTemplate = command,
            usePlayerSource = usePlayer,
            closeOnEsc = closeOnEsc
        )

        // true also broadcasts the success message to other operators.
        context.source.sendSuccess(
            { Component.literal("Input dialogue sent to ${targetPlayer.name.string}") },
            true
        )
        return 1
    }

    // Shows the error briefly, then reopens the original choice dialogue.
    private fun showErrorAndReopen(
        context: CommandContext<CommandSourceStack>,
        config: DialogueConfig,
        choicesList: List<Pair<String, () -> Unit>>,
        player: ServerPlayer,
        title: String,
        message: String
    ) {
        DialogueConfigManager.debug("[DialogueUtil] Showing error dialogue to ${player.name.string}")
        // The error dialogue is shown, closed after 2.5 s, and the choice dialogue comes back 200
        // ms later; every dialogue call is handed to the server thread.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            // The same choicesList is reused when the dialogue comes back, so a second failed pick
            // repeats this cycle.
            context.source.server.execute { DialogueManager.createBasicDialogue(player, title, message) }
            delay(2500)
            context.source.server.execute { DialogueManager.closeDialogue(player) }
            delay(200)
            context.source.server.execute {
                DialogueManager.createChoiceDialogue(
                    player = player,
                    title = config.title.replace('&', '§'),
                    text = config.message.replace('&', '§'),
                    choices = choicesList
                )
            }
        }
    }
}
