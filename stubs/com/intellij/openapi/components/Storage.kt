// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.Storage: the file a @State is written to.
package com.intellij.openapi.components

@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(
  val value: String = "",
  val file: String = "",
  val roamingType: RoamingType = RoamingType.DEFAULT,
  val deprecated: Boolean = false,
)
