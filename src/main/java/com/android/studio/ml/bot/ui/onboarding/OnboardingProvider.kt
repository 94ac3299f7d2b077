package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** The onboarding pages a model provider shows in a project. */
interface OnboardingProvider {
  val pageCount: Int

  /** The page at [index] (0 until [pageCount]) for [project]. */
  fun createPage(index: Int, project: Project): OnboardingPage =
    throw IndexOutOfBoundsException("$this has no onboarding page $index")

  /** A page of the onboarding: its content, and whether the user may go on from it. */
  interface OnboardingPage {
    val canNavigateForward: StateFlow<Boolean>

    /** The label of the Next button on this page; empty for the usual one. */
    fun getNextLabelOverride(): String = ""

    @Composable fun ComposePageContent(modifier: Modifier)

    /** The user left this page. */
    fun onNavigateAway()
  }

  /** Where the user is in this onboarding. */
  val onboardingState: OnboardingState
}
