package com.android.studio.ml.bot.ui.compose.quickedit

import com.intellij.openapi.util.Key

/** The Quick Edit manager of an editor, kept in the editor's user data. */
val QUICK_EDIT_MANAGER_KEY: Key<QuickEditInlayManager> = Key.create("studiobot.quickEdit.manager")
