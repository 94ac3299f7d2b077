package com.google.tools.intellij.aiplugin.notification

import com.intellij.openapi.keymap.KeymapUtil

/** The keyboard shortcut of the action [actionId], as shown in the welcome tour's texts ("" when it has none). */
internal fun shortcut(actionId: String): String = KeymapUtil.getShortcutText(actionId)
