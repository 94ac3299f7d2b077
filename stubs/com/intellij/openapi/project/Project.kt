// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.Project: an open project.
package com.intellij.openapi.project

interface Project {
  val name: String

  val basePath: String?

  fun <T> getService(serviceClass: Class<T>): T
}
