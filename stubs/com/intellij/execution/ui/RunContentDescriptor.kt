// Stands in for the IntelliJ Platform's com.intellij.execution.ui.RunContentDescriptor: what a started run shows; here its process.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler

class RunContentDescriptor(val processHandler: ProcessHandler?)
