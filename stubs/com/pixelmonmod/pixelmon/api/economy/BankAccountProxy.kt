// Stand-in for Pixelmon's bank accounts: one balance per player, set by the stand-in server.
package com.pixelmonmod.pixelmon.api.economy

import net.minecraft.server.level.ServerPlayer
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BankAccount(private val player: ServerPlayer, var balance: BigDecimal) {
    fun take(amount: BigDecimal): Boolean {
        if (amount > balance) return false
        balance -= amount
        player.server.show(player.name.string, "bank balance: $balance")
        return true
    }
}

object BankAccountProxy {
    val accounts = ConcurrentHashMap<UUID, BankAccount>()

    fun getBankAccountNow(player: ServerPlayer): BankAccount? = accounts[player.uuid]
}
