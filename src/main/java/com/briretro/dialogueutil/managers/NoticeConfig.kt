package com.briretro.dialogueutil.managers

import com.pixelmonmod.pixelmon.api.overlay.notice.EnumOverlayLayout

/** One notice from notices.yml; the type-specific fields are set only for their type. */
data class NoticeConfig(
    val id: String,
    val type: String,
    val layout: EnumOverlayLayout,
    val durationSeconds: Long,
    val lines: List<String>,
    val commands: List<Pair<String, Boolean>>
) {
    /**
     * Set after construction, so these are not part of equals, hashCode or copy.
     */
    var pokemonSpec: String? = null
    var use3d: Boolean? = null
    var itemId: String? = null
    var itemName: String? = null
    var itemComponents: String? = null
}
