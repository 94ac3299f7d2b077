/*
 * Shows a column of links for the AI Studio, local and remote model providers, each only when its
 * click callback is supplied and its flag in StudioBotFlags is enabled. Callbacks are filtered
 * first, then the links are emitted in that fixed order, eight dp apart.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import org.jetbrains.jewel.ui.component.Link

/**
 * A composable that displays a list of links for different model providers.
 */
@Composable
fun ModelProvidersLinks(
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
  onAIStudioModelClick: (() -> Unit)? = null,
  onLocalModelClick: (() -> Unit)? = null,
  onRemoteModelClick: (() -> Unit)? = null,
) {
  // takeIf yields null when the flag is off, so a single null check covers both a missing callback
  // and a disabled feature. For example, a local callback with isLocalModelsEnabled false leaves
  // localModelLinkListener null and hides that link.
  val studioModelLinkListener = onAIStudioModelClick?.takeIf { studioBotFlags.isBringYourOwnKeyEnabled }
  val localModelLinkListener = onLocalModelClick?.takeIf { studioBotFlags.isLocalModelsEnabled }
  val remoteModelLinkListener = onRemoteModelClick?.takeIf { studioBotFlags.isRemoteModelsEnabled }
  // When no link survives, nothing is composed at all, so the modifier and spacing never produce
  // an empty column.
  if (studioModelLinkListener == null &&
    localModelLinkListener == null &&
    remoteModelLinkListener == null) {
    return
  }

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Each link gets its own test tag so tests can find it whichever other links are hidden.
    studioModelLinkListener?.let { listener ->
      Link(
        text = SmlBundle.message("sml.studiobot.onboarding.aistudio.model"),
        onClick = listener,
        modifier = Modifier.testTag("chat.onboarding.modelProviders.aiStudioModels")
      )
    }

    localModelLinkListener?.let { listener ->
      Link(
        text = SmlBundle.message("sml.studiobot.onboarding.local.model"),
        onClick = listener,
        modifier = Modifier.testTag("chat.onboarding.modelProviders.localModels")
      )
    }

    remoteModelLinkListener?.let { listener ->
      Link(
        text = SmlBundle.message("sml.studiobot.onboarding.remote.model"),
        onClick = listener,
        modifier = Modifier.testTag("chat.onboarding.modelProviders.remoteModels")
      )
    }
  }
}
