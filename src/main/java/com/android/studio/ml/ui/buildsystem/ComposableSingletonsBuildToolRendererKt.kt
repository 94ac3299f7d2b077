/*
 * Holds two composable lambdas for the build tool renderer: a fixed "Scroll to Bottom" label and a
 * header that turns a build Status into its on-screen form. Both live in private vars that are
 * read only through the two getters, so every caller gets the same lambda instance.
 */
package com.android.studio.ml.ui.buildsystem

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

internal object `ComposableSingletons$BuildToolRendererKt` {

    /**
     * Built once when the object initializes; each getScrollToBottomText call returns this lambda.
     */
    private var scrollToBottomText: @Composable () -> Unit = {
        Text("Scroll to Bottom")
    }

    // Build status header: a spinner while waiting, otherwise an icon with the outcome.
    private var buildStatusHeader: @Composable AnimatedContentScope.(Status) -> Unit = { status ->
        when (status) {
            Status.Waiting -> {
                // The 4.dp gap separates the spinner from the text, and vertical centering lines
                // the indicator up with the single text line.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator()
                    // Kept to one line with an ellipsis, so a narrow panel truncates the message
                    // instead of wrapping it.
                    Text(
                        text = "Waiting for build to finish...",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = JewelTheme.typography.medium,
                    )
                }
            }
            // Unknown draws nothing, leaving the header area empty.
            Status.Unknown -> {
            }
            // Failed and FinishedWithErrors share the Error icon and differ only in their title.
            Status.Failed -> ToolIconAndTitle(SmlIconsCompose.Error, "Build failed", false, Modifier, true)
            Status.Interrupted -> ToolIconAndTitle(SmlIconsCompose.Warning, "Build interrupted", false, Modifier, true)
            Status.FinishedWithErrors ->
                ToolIconAndTitle(SmlIconsCompose.Error, "Build finished with errors", false, Modifier, true)
            Status.FinishedSuccessfully ->
                ToolIconAndTitle(SmlIconsCompose.Success, "Build finished successfully", false, Modifier, true)
        }
    }

    /**
     * The AnimatedContentScope receiver means the lambda can only run inside an AnimatedContent
     * block, which passes it each target Status.
     */
    internal fun getBuildStatusHeader(): @Composable AnimatedContentScope.(Status) -> Unit = buildStatusHeader

    internal fun getScrollToBottomText(): @Composable () -> Unit = scrollToBottomText
}
