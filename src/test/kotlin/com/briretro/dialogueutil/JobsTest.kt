/*
 * End-to-end tests that start a MinecraftServer with two players, drive it with console and player
 * lines, and check the text it records in server.shown. Each test gets a fresh temporary game
 * folder, so default config files are written on every start. A test that edits a YAML file must
 * run a reload before the change shows. run returns only one input's lines, while await polls for
 * lines that arrive later.
 */
package com.briretro.dialogueutil

import com.briretro.dialogueutil.managers.NoticeManager
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText

/** Each job of the mod, run through the stand-in server as its start command loads the mod. */
class JobsTest {
    @TempDir
    lateinit var gameDir: Path
    private lateinit var server: MinecraftServer
    private val configDir get() = gameDir.resolve("config/dialogueutil")

    @BeforeEach
    fun start() {
        // Set before start so the config files land under this folder, where configDir looks.
        System.setProperty("neoforge.gameDir", gameDir.toString())
        // The tests rely on Steve starting with a balance of 500 and op rights, and Alex with 50
        // and only the dialogueutil.choice node.
        server = MinecraftServer.start(listOf("Steve:500:op", "Alex:50:dialogueutil.choice"))
    }

    /**
     * Copies under the list's lock because lines can arrive from other threads while a test reads.
     */
    private fun shown() = synchronized(server.shown) { server.shown.toList() }

    /** Runs one console line and returns what was shown while it ran. */
    private fun run(line: String): List<String> {
        val before = shown().size
        server.console(line)
        return shown().drop(before)
    }

    private fun await(line: String) {
        // Polls every 20 ms for up to 5 s; on timeout the failure lists every line shown so far.
        val end = System.currentTimeMillis() + 5000
        while (line !in shown()) {
            check(System.currentTimeMillis() < end) { "never shown: $line\n" + shown().joinToString("\n") }
            Thread.sleep(20)
        }
    }

    @Test
    fun `start registers both commands and writes and loads the default files`() {
        assertEquals(setOf("dutil", "dnotice"), server.commands.dispatcher.root.children.keys)
        assertTrue(listOf("notices.yml", "settings.yml", "dialogues.yml").all { configDir.resolve(it).exists() })
        // welcome comes from the default notices.yml; list prints each id indented with the §a
        // color code.
        assertTrue("[console]   §awelcome" in run("dnotice list"))
        assertTrue(run("dutil choice Steve example").any { it.startsWith("[Steve] dialogue \"§6§lExample\"") })
    }

    @Test
    fun `simple dialogue`() {
        assertEquals(listOf("[Steve] dialogue \"Hi\": Hello Steve"), run("dutil simple Steve Hi Hello {player}").drop(1))
        assertTrue("[console] failure: Player not found" in run("dutil simple Nobody Hi x"))
    }

    @Test
    fun `choice dialogue takes the price and runs the commands with the balance before it`() {
        run("dutil choice Steve example")
        // Button 2 is the default example's 100-cost choice, so Steve's 500 drops to 400.
        assertTrue("[Steve] bank balance: 400" in run("Steve: click 2"))
        // The notice command arrives later, hence await. {balance} shows 500, the amount held
        // before the charge.
        await("[console] runs /dnotice direct text Steve 5 &eYou paid 100 of 500")
        await("[Steve] notice LEFT_AND_RIGHT, icon: none | §eYou paid 100 of 500")
        assertTrue("[console] failure: Config not found: nope" in run("dutil choice Steve nope"))
    }

    @Test
    fun `input dialogue runs the template as the console or the player`() {
        // Quotes keep Type a name as one argument. The typed Bob fills {input}, and the console
        // runs the result.
        run("dutil input console escape Steve Name \"Type a name\" dnotice direct text {player} 5 Hi {input}")
        assertTrue("[console] runs /dnotice direct text Steve 5 Hi Bob" in run("Steve: type Bob"))
        // With stay, Escape only reports that the screen stays, and a later submit still runs the
        // template as Steve.
        run("dutil input player stay Steve Name Type dnotice hide")
        assertEquals(listOf("[Steve] input screen stays open"), run("Steve: esc"))
        assertTrue("[Steve] runs /dnotice hide" in run("Steve: type x"))
        run("dutil input player escape Steve Name Type dnotice hide")
        assertEquals(listOf("[Steve] screen closed"), run("Steve: esc"))
    }

    @Test
    fun `placeholder test`() {
        val uuid = server.playerList.getPlayerByName("Steve")!!.uuid
        // %player_name% and %player_uuid% are filled in; %other% has no value and stays as typed.
        val lines = run("Steve: /dutil test %player_name% is %player_uuid% %other%")
        assertTrue(lines.containsAll(listOf("[Steve] - PAPI plugin enabled: true", "[Steve] - Bukkit player found: true")))
        assertTrue("[Steve] Parsed: Steve is $uuid %other%" in lines)
        assertTrue("[console] failure: A player is required to run this command here" in run("dutil test hi"))
    }

    @Test
    fun `reloads pick up edited files, choice reload the dialogues only`() {
        // Both files change, but choice reload must load only the new dialogue and leave the
        // notice list as it was.
        configDir.resolve("notices.yml").writeText("notices:\n  fresh:\n    lines: [x]\n")
        configDir.resolve("dialogues.yml").writeText("dialogues:\n  fresh:\n    title: T\n    message: M\n")
        run("dutil choice reload")
        assertTrue("[Steve] dialogue \"T\": M" in run("dutil choice Steve fresh"))
        assertFalse("[console]   §afresh" in run("dnotice list"))
        run("dnotice reload")
        assertTrue("[console]   §afresh" in run("dnotice list"))
        configDir.resolve("notices.yml").writeText("notices:\n  other:\n    lines: [x]\n")
        run("dutil reload")
        assertTrue("[console]   §aother" in run("dnotice list"))
    }

    @Test
    fun `text notice is hidden after its duration`() {
        // The \\n in the Kotlin literal puts a backslash and n in the typed line, which splits it
        // into two notice lines. &a became §a and %player_name% became Steve.
        assertTrue("[Steve] notice LEFT_AND_RIGHT, icon: none | §aHi Steve | second" in run("dnotice direct text Steve 1 &aHi %player_name%\\nsecond"))
        await("[Steve] notice hidden")
    }

    @Test
    fun `pokemon notice, wrong layout and bad spec`() {
        // The quoted two-word spec stays one argument and true picks the 3D icon.
        assertTrue("[Steve] notice LEFT, icon: 3D pikachu form:phd | Hi" in run("dnotice direct pokemon Steve LEFT 5 \"pikachu form:phd\" true Hi"))
        assertTrue("[console] failure: Invalid layout: left" in run("dnotice direct pokemon Steve left 5 pikachu true Hi"))
        assertTrue("[console] failure: Invalid Pokemon specification: the specification is blank" in run("dnotice direct pokemon Steve LEFT 5 \"\" false Hi"))
    }

    @Test
    fun `bad spec leaves the earlier notice and its timer alone`() {
        // This 1 s notice must still be hidden later, showing that the failed pokemon command
        // neither replaced it nor cancelled its timer.
        run("dnotice direct text Steve 1 first")
        val lines = run("dnotice direct pokemon Steve LEFT 5 \"1bad\" false Hi")
        assertTrue("[console] failure: Invalid Pokemon specification: '1bad' is not a Pokemon name" in lines)
        assertFalse(lines.any { it.startsWith("[Steve] notice") })
        await("[Steve] notice hidden")
        configDir.resolve("notices.yml").writeText("notices:\n  bad:\n    type: pokemon\n    pokemon: \"?\"\n")
        run("dnotice reload")
        // From config, the bad spec surfaces as a failure naming only the notice id.
        assertTrue("[console] failure: Failed to show notice from config: bad" in run("dnotice config Steve bad"))
    }

    @Test
    fun `item notice and a malformed item`() {
        // A bare item id gains the minecraft: namespace and a count of 1, the bracketed components
        // pass through, and "A\\nB" gives two lines.
        assertTrue("[Steve] notice RIGHT, icon: item 1 minecraft:diamond[a:b=c] | A | B" in run("dnotice direct item Steve RIGHT 5 \"A\\nB\" diamond[a:b=c]"))
        assertTrue(run("dnotice direct item Steve RIGHT 5 A diamond[a:b").any { it.startsWith("[console] failure: Invalid item format: ") })
    }

    @Test
    fun `notice from config with its custom name, then an unknown id`() {
        assertTrue(run("dnotice config Steve master_ball").any { it.startsWith("[Steve] notice LEFT_AND_RIGHT, icon: item 1 pixelmon:poke_ball[pixelmon:poke_ball=master_ball,minecraft:custom_name=§dMaster Ball] | §6§lMaster Ball") })
        assertTrue("[console] failure: Notice config not found: nope" in run("dnotice config Steve nope"))
    }

    @Test
    fun `notices yml fallbacks and command prefixes`() {
        // Five entries: empty has a null value, scalar is not a map, and noid is an item notice
        // with no item. Only plain and rest survive the reload.
        configDir.resolve("notices.yml").writeText(
            "notices:\n  empty:\n  scalar: 5\n  plain:\n    lines: [hi]\n    commands: [\"[console]dnotice list\", \"[player]dnotice hide\", \"dutil simple {player} T M\"]\n" +
                "  noid:\n    type: item\n  rest:\n    type: item\n    item: stone\n"
        )
        run("dnotice reload")
        assertEquals(setOf("plain", "rest"), NoticeManager.getAvailableNoticeIds())
        assertEquals(10L, NoticeManager.getNoticeConfig("plain")!!.durationSeconds)
        val lines = run("dnotice config Steve plain")
        // [console] and [player] pick the runner, no prefix runs as the player, and {player}
        // became Steve.
        assertTrue(lines.containsAll(listOf("[Steve] notice LEFT_AND_RIGHT, icon: none | hi", "[console] runs /dnotice list", "[Steve] runs /dnotice hide", "[Steve] runs /dutil simple Steve T M")))
    }

    @Test
    fun `hide drops the pending dismissal`() {
        run("dnotice direct text Steve 1 hi")
        assertTrue("[Steve] notice hidden" in run("Steve: /dnotice hide"))
        // Waiting past the 1 s duration proves hide also cancelled the timer: the hidden line
        // appears only once.
        Thread.sleep(1500)
        assertEquals(1, shown().count { it == "[Steve] notice hidden" })
        assertTrue("[console] failure: A player is required to run this command here" in run("dnotice hide"))
    }

    @Test
    fun `list groups by type, or says none are configured`() {
        val lines = run("dnotice list")
        assertEquals(listOf("§6Available", "§eText", "§ePokemon", "§eItem"), lines.filter { it.endsWith(" notices:") }.map { it.split(" ")[1] })
        configDir.resolve("notices.yml").writeText("notices: {}\n")
        run("dnotice reload")
        assertEquals(listOf("[console] §eNo notices configured"), run("dnotice list").drop(1))
    }

    @Test
    fun help() {
        val lines = run("dnotice help")
        assertEquals(13, lines.size)
        assertEquals("[console] §6§l=== DialogueUtil Notice Commands ===", lines[1])
    }

    @Test
    fun `commands and choices need their nodes, the console does not`() {
        // Alex lacks the node for direct, so that branch is not visible to Alex and the line fails
        // to parse, while choice is allowed.
        assertTrue("[Alex] failure: Unknown or incomplete command: dnotice direct text Steve 5 hi" in run("Alex: /dnotice direct text Steve 5 hi"))
        assertTrue(run("Alex: /dutil choice Alex example").any { it.startsWith("[Alex] dialogue") })
        assertTrue("[console]   §awelcome" in run("dnotice list"))
    }

    @Test
    fun `a choice checks permission before price, then funds, and reopens`() {
        configDir.resolve("dialogues.yml").writeText(
            "dialogues:\n  d:\n    title: T\n    message: M\n    choices:\n" +
                "      - {text: vip, permission: node.vip, price: 10}\n      - {text: dear, price: 60}\n"
        )
        run("dutil choice reload")
        run("dutil choice Alex d")
        server.shown.clear()
        // vip needs node.vip, which Alex lacks. No bank line appears even though it costs 10, so
        // permission is checked before price.
        val denied = run("Alex: click 1")
        assertFalse(denied.any { it.startsWith("[Alex] bank") })
        await("[Alex] dialogue \"§cNo Permission\": §cYou need the permission node.vip for this.")
        server.shown.clear()
        // After a second no screen closed line has appeared, yet the original dialogue is shown
        // again.
        Thread.sleep(1000)
        assertFalse("[Alex] screen closed" in shown())
        await("[Alex] dialogue \"T\": M [1] vip [2] dear")
        server.shown.clear()
        run("Alex: click 2")
        // Alex holds 50, under the 60 that dear costs, so no money is taken and the dialogue
        // reopens.
        await("[Alex] dialogue \"§cNot Enough Money\": §cThis costs 60.")
        await("[Alex] dialogue \"T\": M [1] vip [2] dear")
        assertFalse(shown().any { it.startsWith("[Alex] bank") })
    }

    @Test
    fun `tab completion`() {
        fun tab(partial: String) = run("Steve: tab $partial").single()
        assertEquals("[Steve] tab: Steve, Alex", tab("dnotice direct text "))
        assertEquals("[Steve] tab: LEFT_AND_RIGHT, LEFT", tab("dnotice direct item Steve L"))
        assertEquals("[Steve] tab: true, false", tab("dnotice direct pokemon Steve LEFT 5 \"a b\" "))
        assertEquals("[Steve] tab: example", tab("dutil choice Steve "))
        assertEquals("[Steve] tab: welcome", tab("dnotice config Steve w"))
    }
}
