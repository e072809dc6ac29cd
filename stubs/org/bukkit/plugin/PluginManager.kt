// Stand-in for Bukkit's plugin manager and plugins.
package org.bukkit.plugin

class Plugin(val name: String) {
    /**
     * Always true here; a Bukkit plugin can be disabled.
     */
    val isEnabled = true
}

class PluginManager(private val plugins: List<Plugin>) {
    fun getPlugin(name: String) = plugins.firstOrNull { it.name == name }
}
