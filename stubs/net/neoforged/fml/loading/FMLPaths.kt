// Stand-in for NeoForge's FMLPaths: folders under the game folder, the system property
// neoforge.gameDir or else ./run.
package net.neoforged.fml.loading

import java.nio.file.Path

enum class FMLPaths(private val folder: String) {
    CONFIGDIR("config");

    fun get(): Path = Path.of(System.getProperty("neoforge.gameDir", "run"), folder)
}
