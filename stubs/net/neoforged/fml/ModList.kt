// Stand-in for NeoForge's mod list and loader: finds each mod's META-INF/neoforge.mods.toml on the class
// path and constructs the class in that folder annotated @Mod with its mod id.
package net.neoforged.fml

import net.neoforged.fml.common.Mod
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

class ModList private constructor(private val ids: Set<String>) {
    fun isLoaded(modId: String) = modId in ids

    companion object {
        private var current = ModList(emptySet())

        fun get() = current

        /** The host's own ids plus each mod found; then each mod class is constructed. */
        fun load(loader: ClassLoader) {
            val mods = loader.getResources("META-INF/neoforge.mods.toml").toList().mapNotNull { url ->
                val modId = Regex("modId\\s*=\\s*\"([^\"]+)\"").find(url.readText())?.groupValues?.get(1) ?: return@mapNotNull null
                val root = Path.of(url.toURI()).parent.parent
                Files.walk(root).use { paths -> paths.filter { it.extension == "class" }.toList() }
                    .map { Class.forName(root.relativize(it).toString().removeSuffix(".class").replace(File.separatorChar, '.'), false, loader) }
                    .firstOrNull { it.getAnnotation(Mod::class.java)?.value == modId }
            }
            current = ModList(setOf("minecraft", "neoforge", "pixelmon") + mods.map { it.getAnnotation(Mod::class.java).value })
            mods.forEach { it.getDeclaredConstructor().newInstance() }
        }
    }
}
