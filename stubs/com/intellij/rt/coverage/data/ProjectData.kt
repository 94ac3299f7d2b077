// Stands in for the coverage runtime's com.intellij.rt.coverage.data.ProjectData: the covered classes by name.
package com.intellij.rt.coverage.data

class ProjectData(val classes: Map<String, ClassData>?)
