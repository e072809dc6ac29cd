// Stand-in for Minecraft's ItemParser: reads namespace:path with an optional [component=value,...] block.
package net.minecraft.commands.arguments.item

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.minecraft.server.RegistryAccess
import net.minecraft.world.item.Item

@Suppress("UNUSED_PARAMETER")
class ItemParser(registries: RegistryAccess) {
    class ItemResult(private val item: Item, private val components: Map<String, Any>) {
        fun item() = item
        fun components() = components
    }

    fun parse(reader: StringReader): ItemResult {
        // Accepts any well-formed id without looking it up in the registries, unlike Minecraft,
        // which rejects unknown items.
        val item = Item(readId(reader))
        val components = LinkedHashMap<String, Any>()
        if (reader.canRead() && reader.peek() == '[') {
            do {
                reader.skip()
                if (reader.canRead() && reader.peek() == ']' && components.isEmpty()) break
                val key = readId(reader)
                expect(reader, '=')
                val start = reader.cursor
                while (reader.canRead() && reader.peek() !in ",]") reader.skip()
                if (reader.cursor == start) throw CommandSyntaxException("Expected a value for component $key")
                // Keeps the raw text up to the next comma or bracket, unlike Minecraft, which
                // parses the value into the component's type.
                components[key] = reader.string.substring(start, reader.cursor)
            } while (reader.canRead() && reader.peek() == ',')
            expect(reader, ']')
        }
        return ItemResult(item, components)
    }

    private fun readId(reader: StringReader): String {
        val start = reader.cursor
        while (reader.canRead() && (reader.peek() in 'a'..'z' || reader.peek() in "0123456789_-./:")) reader.skip()
        val id = reader.string.substring(start, reader.cursor)
        if (!id.matches(Regex("([a-z0-9_.-]+:)?[a-z0-9_./-]+"))) throw CommandSyntaxException("Invalid id '$id' at position $start")
        return if (':' in id) id else "minecraft:$id"
    }

    private fun expect(reader: StringReader, char: Char) {
        if (!reader.canRead() || reader.peek() != char) throw CommandSyntaxException("Expected '$char' at position ${reader.cursor}")
        reader.skip()
    }
}
