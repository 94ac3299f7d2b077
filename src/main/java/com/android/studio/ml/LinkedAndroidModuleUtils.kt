package com.android.studio.ml

import com.intellij.openapi.module.Module

/**
 * The modules linked to an Android module: its main, unit-test and instrumented-test source sets.
 * In a project whose modules hold all their source sets themselves, each module is its own holder
 * and holds its tests.
 */
class LinkedAndroidModuleUtils {
  fun isHolderModule(module: Module): Boolean = true

  fun getAllLinkedModules(module: Module): List<Module> = listOf(module)

  fun getUnitTestModule(module: Module): Module? = module

  fun getAndroidTestModule(module: Module): Module? = module

  companion object {
    private val instance = LinkedAndroidModuleUtils()

    @JvmStatic fun current(): LinkedAndroidModuleUtils = instance
  }
}
