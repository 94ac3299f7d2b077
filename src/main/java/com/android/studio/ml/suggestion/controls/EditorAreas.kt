package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.editor.Editor
import java.awt.Rectangle

/** The part of the editor's text that is visible, below the sticky lines (this host's editors have none). */
fun Editor.visibleAreaWithoutStickyLines(): Rectangle = scrollingModel.visibleArea
