// Stand-in for Pixelmon's notice overlay: a layout, an icon (none, a Pokemon or an item) and lines,
// shown on one player's screen until hidden.
package com.pixelmonmod.pixelmon.api.overlay.notice

import com.pixelmonmod.api.pokemon.PokemonSpecification
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

enum class EnumOverlayLayout { LEFT_AND_RIGHT, LEFT, RIGHT }

class NoticeOverlay private constructor() {
    class Builder {
        private var layout = EnumOverlayLayout.LEFT_AND_RIGHT
        private var icon = "none"
        private var lines = listOf<Component>()

        fun setEmpty() = apply { icon = "none" }
        fun setLayout(layout: EnumOverlayLayout) = apply { this.layout = layout }
        fun setPokemonSprite(spec: PokemonSpecification) = apply { icon = "sprite $spec" }
        fun setPokemon3D(spec: PokemonSpecification) = apply { icon = "3D $spec" }
        fun setItemStack(stack: ItemStack) = apply { icon = "item $stack" }
        fun setLines(vararg lines: Component) = apply { this.lines = lines.toList() }
        fun setLines(lines: List<Component>) = apply { this.lines = lines }

        /**
         * Only prints a line naming the player through the server, unlike Pixelmon, which sends
         * the overlay to that player's client.
         */
        fun sendTo(player: ServerPlayer) =
            player.server.show(player.name.string, "notice $layout, icon: $icon | ${lines.joinToString(" | ")}")
    }

    companion object {
        fun builder() = Builder()
        fun hide(player: ServerPlayer) = player.server.show(player.name.string, "notice hidden")
    }
}
