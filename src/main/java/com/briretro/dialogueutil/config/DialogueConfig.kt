package com.briretro.dialogueutil.config

/** A choice dialogue from dialogues.yml. */
data class DialogueConfig(val title: String, val message: String, val choices: List<DialogueChoice>)

/**
 * One button of a dialogue. An empty permission means none; commands are (command, runAsPlayer)
 * pairs.
 */
data class DialogueChoice(
    val text: String,
    val permission: String,
    val price: Int?,
    val failureTitle: String?,
    val failureMessage: String?,
    val commands: List<Pair<String, Boolean>>
)
