// Stand-in for Minecraft's item data components.
package net.minecraft.core.component

import net.minecraft.network.chat.Component

class DataComponentType<T>(val id: String)

object DataComponents {
    val CUSTOM_NAME = DataComponentType<Component>("minecraft:custom_name")
}
