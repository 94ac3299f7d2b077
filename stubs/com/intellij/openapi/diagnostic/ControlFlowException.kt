// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.ControlFlowException: an exception that
// steers control (cancellation), not a fault to log.
package com.intellij.openapi.diagnostic

interface ControlFlowException
