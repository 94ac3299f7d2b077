package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot

/** The query box's current text, references and attachments. */
fun QueryBoxController.queryBoxSnapshot(): QueryBoxStateSnapshot =
  QueryBoxStateSnapshot(
    text = queryBoxState.textFieldState.text.toString(),
    inlineReferences = queryBoxState.inlineReferences.toList(),
    imageAttachments = queryBoxState.imageAttachments.toList(),
  )

