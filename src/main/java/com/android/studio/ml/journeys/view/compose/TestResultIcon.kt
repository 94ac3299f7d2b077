/*
 * Shows a 16 dp icon for a row's test status.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.TestStatus
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import androidx.compose.foundation.layout.Spacer

/** A row's last test outcome: a spinner while it runs, a check or an error once done, nothing before. */
@Composable
internal fun TestResultIcon(modifier: Modifier = Modifier, testStatus: TestStatus) {
  // Every branch gets this size, so the row's layout stays the same as the status changes.
  val iconModifier = modifier.size(16.dp)
  // Any status not listed falls through to an empty Spacer of the same size.
  when (testStatus) {
    // A scheduled test shows the same spinner as one that is running.
    TestStatus.SCHEDULED, TestStatus.LOADING -> CircularProgressIndicator(iconModifier)
    TestStatus.PASSED -> Icon(AllIconsKeys.RunConfigurations.TestPassed, contentDescription = "Passed", modifier = iconModifier)
    TestStatus.FAILED -> Icon(AllIconsKeys.General.Error, contentDescription = "Failed", modifier = iconModifier)
    else -> Spacer(iconModifier)
  }
}
