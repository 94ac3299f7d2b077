// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.annotations.RequiresReadLockAbsence (a marker; not checked here).
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class RequiresReadLockAbsence(val generateAssertion: Boolean = true)
