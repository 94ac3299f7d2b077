// Stands in for the IntelliJ Platform's com.intellij.coverage.CoverageSuitesBundle: the coverage of one run.
package com.intellij.coverage

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.rt.coverage.data.ProjectData

class CoverageSuitesBundle(val runConfiguration: RunConfiguration, val coverageData: ProjectData?)
