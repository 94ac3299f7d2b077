package com.google.tools.aiplugin.editor.changereview.session

import kotlinx.serialization.Serializable

/** How far the fix of one suggestion has come. */
@Serializable
enum class FixState { SELECTED, QUEUED, IN_PROGRESS, COMPLETED, FAILED }
