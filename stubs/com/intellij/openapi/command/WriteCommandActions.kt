// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.writeCommandAction in read-and-write actions.
package com.intellij.openapi.command

import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.project.Project

/** The write part of a read-and-write action as a named command. */
fun <T> ReadAndWriteScope.writeCommandAction(project: Project, commandName: String, action: () -> T): ReadResult<T> = writeAction(action)
