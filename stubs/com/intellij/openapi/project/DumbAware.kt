// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbAware marker.
package com.intellij.openapi.project

interface DumbAware
