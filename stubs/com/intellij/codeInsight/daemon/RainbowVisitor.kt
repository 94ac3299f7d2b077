// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.RainbowVisitor: the base of
// visitors that colour identifiers each in a colour of their own.
package com.intellij.codeInsight.daemon

import com.intellij.codeInsight.daemon.impl.HighlightVisitor

abstract class RainbowVisitor : HighlightVisitor
