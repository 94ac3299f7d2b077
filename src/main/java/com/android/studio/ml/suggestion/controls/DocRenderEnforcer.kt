package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker

/**
 * Shows the doc comments within [marker]'s range as text (not rendered) while [parentDisposable] lives, so
 * that changes in them can be reviewed. This host's editors show doc comments as text anyway.
 */
class DocRenderEnforcer(val editor: Editor, val marker: RangeMarker, parentDisposable: Disposable)
