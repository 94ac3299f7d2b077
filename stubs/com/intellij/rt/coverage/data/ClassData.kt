// Stands in for the coverage runtime's com.intellij.rt.coverage.data.ClassData: a class's lines, indexed by line number (null: no code).
package com.intellij.rt.coverage.data

class ClassData(val name: String, val lines: Array<Any?>?)
