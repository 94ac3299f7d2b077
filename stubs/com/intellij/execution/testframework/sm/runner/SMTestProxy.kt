// Stands in for the IntelliJ Platform's com.intellij.execution.testframework.sm.runner.SMTestProxy: one test of a run and its outcome.
package com.intellij.execution.testframework.sm.runner

class SMTestProxy(val name: String, val isPassed: Boolean, val errorMessage: String? = null)
