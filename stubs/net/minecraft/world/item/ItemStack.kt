// Stand-in for Minecraft's Item and ItemStack: an item id, a count and its components.
package net.minecraft.world.item

import net.minecraft.core.component.DataComponentType

class Item(val id: String) {
    override fun toString() = id
}

class ItemStack(val item: Item, val count: Int, components: Map<String, Any>) {
    private val components = LinkedHashMap(components)

    /**
     * Returns nothing, unlike Minecraft's ItemStack.set, which returns the previous value.
     */
    fun <T : Any> set(type: DataComponentType<T>, value: T) {
        components[type.id] = value
    }

    override fun toString() = "$count $item" + if (components.isEmpty()) "" else components.entries.joinToString(",", "[", "]")
}
