// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.EffectType: how text is decorated.
package com.intellij.openapi.editor.markup

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOLD_LINE_UNDERSCORE, BOLD_DOTTED_LINE, STRIKEOUT, BOXED, ROUNDED_BOX, SEARCH_MATCH, SLIGHTLY_WIDER_BOX }
