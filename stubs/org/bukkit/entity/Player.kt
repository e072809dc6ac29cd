// Stand-in for a Bukkit player: an operator has every node, others the nodes granted to them.
package org.bukkit.entity

import java.util.UUID

class Player(val name: String, val uniqueId: UUID, private val op: Boolean, private val nodes: Set<String>) {
    /**
     * Operators pass every node here; Bukkit denies operators nodes whose default is false.
     */
    fun hasPermission(node: String) = op || node in nodes
}
