// Stand-in for Brigadier's CommandSyntaxException: a command line that could not be parsed or run.
package com.mojang.brigadier.exceptions

class CommandSyntaxException(message: String) : Exception(message)
