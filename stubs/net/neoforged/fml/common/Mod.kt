// Stand-in for NeoForge's @Mod annotation: marks the class the loader constructs for a mod id.
package net.neoforged.fml.common

@Target(AnnotationTarget.CLASS)
annotation class Mod(val value: String)
