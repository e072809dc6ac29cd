/*
 * Reads settings.yml into a flat string-keyed map and dialogues.yml into DialogueConfig objects
 * keyed by id, turning & color codes into § as it goes. init fills both maps and must run before
 * the getters. Until then every title and message is an empty string and getDialogue gives null.
 * The getters read the maps live, so a later init call replaces what every caller sees.
 */
package com.briretro.dialogueutil.config

import org.yaml.snakeyaml.Yaml
import java.io.File

/**
 * Loads settings.yml and dialogues.yml from the config folder, writing the defaults where they are
 * missing.
 */
object DialogueConfigManager {
    private val yaml = Yaml()
    private var settings = mapOf<String, Any?>()
    /**
     * Replaced whole by init, not merged, so ids dropped from the file vanish on reload.
     */
    private var dialogues = mapOf<String, DialogueConfig>()

    val availableDialogueIds: Set<String> get() = dialogues.keys
    val noPermissionTitle: String get() = setting("noPermissionTitle")
    val noMoneyTitle: String get() = setting("noMoneyTitle")

    /**
     * With the default text, permission node.vip gives "§cYou need the permission node.vip for
     * this."
     */
    fun getNoPermissionMessage(permission: String) = setting("noPermissionMessage").replace("{permission}", permission)
    fun getNoMoneyMessage(price: Int) = setting("noMoneyMessage").replace("{price}", price.toString())
    fun getDialogue(id: String): DialogueConfig? = dialogues[id]

    /**
     * Only a YAML boolean true turns output on; a quoted "true" is a String and does not.
     */
    fun debug(message: String) {
        if (settings["debug"] == true) println(message)
    }

    fun init(configDir: File) {
        // Only String values get & swapped for §, so debug stays a Boolean and the check in debug
        // still works.
        settings = load(File(configDir, "settings.yml"), DEFAULT_SETTINGS).entries
            .associate { (key, value) -> key.toString() to ((value as? String)?.replace('&', '§') ?: value) }
        // A missing or non-map dialogues key yields no dialogues. An entry whose value is not a
        // map becomes a dialogue with empty title, message and choices.
        dialogues = (load(File(configDir, "dialogues.yml"), DEFAULT_DIALOGUES)["dialogues"] as? Map<*, *>).orEmpty()
            .entries.associate { (id, data) -> id.toString() to parseDialogue(data as? Map<*, *> ?: emptyMap<Any, Any>()) }
    }

    private fun load(file: File, default: String): Map<*, *> {
        // An existing file is left untouched. trimIndent drops the constants' shared indent so the
        // YAML starts at column zero.
        if (!file.exists()) file.writeText(default.trimIndent())
        // Anything but a map, such as an empty file or a top-level list, reads as an empty map.
        return file.inputStream().use { yaml.load<Any?>(it) } as? Map<*, *> ?: emptyMap<Any, Any>()
    }

    private fun setting(key: String) = settings[key] as? String ?: ""

    private fun colored(value: Any?) = (value as? String ?: "").replace('&', '§')

    private fun parseDialogue(data: Map<*, *>) = DialogueConfig(
        title = colored(data["title"]),
        message = colored(data["message"]),
        choices = (data["choices"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { choice ->
            DialogueChoice(
                text = colored(choice["text"]),
                permission = choice["permission"] as? String ?: "",
                price = choice["price"] as? Int,
                failureTitle = choice["failureTitle"] as? String,
                failureMessage = choice["failureMessage"] as? String,
                // The same [console]/[player] prefixes as notices.yml; no prefix runs as the player.
                commands = (choice["commands"] as? List<*>).orEmpty().map { raw ->
                    val cmd = raw.toString()
                    // For example "[console]dnotice list" becomes ("dnotice list", false); the
                    // text after the prefix is kept as written.
                    when {
                        cmd.startsWith("[console]") -> cmd.substring("[console]".length) to false
                        cmd.startsWith("[player]") -> cmd.substring("[player]".length) to true
                        else -> cmd to true
                    }
                }
            )
        }
    )

    private const val DEFAULT_SETTINGS = """
        # DialogueUtil settings
        debug: false
        noPermissionTitle: "&cNo Permission"
        noPermissionMessage: "&cYou need the permission {permission} for this."
        noMoneyTitle: "&cNot Enough Money"
        noMoneyMessage: "&cThis costs {price}."
    """

    /**
     * The example covers a free choice, one priced at 100, and one gated by permission with its
     * own failure texts.
     */
    private const val DEFAULT_DIALOGUES = """
        # Choice dialogues for /dutil choice <player> <id>
        dialogues:
          example:
            title: "&6&lExample"
            message: "&eWhat would you like?"
            choices:
              - text: "&aA free greeting"
                commands:
                  - "[console]dnotice direct text {player} 5 &aHello {player}!"
              - text: "&eA notice for 100"
                price: 100
                commands:
                  - "[console]dnotice direct text {player} 5 &eYou paid 100 of {balance}"
              - text: "&dVIP only"
                permission: "dialogueutil.example.vip"
                failureTitle: "&cVIP only"
                failureMessage: "&cThis choice is for VIPs."
                commands:
                  - "[console]dnotice config {player} welcome"
    """
}
