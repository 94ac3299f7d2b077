/*
 * Builds two Compose lambdas for the quota indicator: a plain tooltip text and a detail panel with
 * the remaining quota percentage and the reset time. The panel reads `quotaStatus` from
 * `UserQuotaService` through `collectAsState`, so every new status value recomposes it. Each pass
 * derives the fraction, bucket and reset text through the `getCurrent*` helpers, then picks
 * colours and an icon from the percentage.
 */
package com.google.tools.intellij.aiplugin.quota

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.intellij.aiplugin.SmlIjBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Tooltip content of the quota indicator.
 */
internal val tooltipLambda: @Composable () -> Unit = @Composable {
    Text(SmlIjBundle.message("aiplugin.quota.indicator.tooltip"))
  }

/**
 * Remaining quota percentage and reset time of the current bucket.
 */
internal val quotaIndicatorLambda: @Composable () -> Unit = @Composable {
    // `remember` keeps one service reference for the life of the composition, so `getInstance` is
    // not called again on each recomposition.
    val service = remember { UserQuotaService.getInstance() }
    val quotaStatus by service.quotaStatus.collectAsState()

    val remainingFraction = getCurrentRemainingFraction(quotaStatus)
    // `toInt` truncates, so a fraction of 0.999 shows 99 and 0.004 shows 0, which then gets the
    // error styling below.
    val remainingPercent = (remainingFraction * 100).toInt()
    val bucket = getCurrentBucket(quotaStatus)
    // Without a current bucket the reset text is empty, so the reset row shows only its label.
    val resetText = bucket?.let { getResetTimeText(it) } ?: ""

    Column(
      modifier = Modifier
        .widthIn(min = 300.dp, max = 420.dp)
        .padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Determine colors and icons
      val (valueColor, warningKey) = when {
        // Branches are tested in order: 0 gives the error colour and icon, up to 20 gives warning,
        // anything above is normal. For example, 20 shows a warning and 21 shows no icon.
        remainingPercent == 0 -> {
          JewelTheme.globalColors.text.error to AllIconsKeys.General.Error
        }
        remainingPercent <= 20 -> {
          JewelTheme.globalColors.text.warning to AllIconsKeys.General.Warning
        }
        else -> JewelTheme.globalColors.text.normal to null
      }

      // Remaining Quota Row
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(SmlIjBundle.message("aiplugin.quota.dialog.remaining.label"))
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // The icon and its 4dp gap are emitted only when a warning key was chosen, so in the
          // normal state the percentage stands alone.
          warningKey?.let {
            Icon(
              key = it,
              contentDescription = null,
              modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
          }
          Text(
            text = "$remainingPercent%",
            color = valueColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
          )
        }
      }

      // Equal 8dp spacers on both sides centre the divider between the two rows.
      Spacer(Modifier.height(8.dp))
      Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth(), color = JewelTheme.globalColors.borders.normal)
      Spacer(Modifier.height(8.dp))

      // Reset Row
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(SmlIjBundle.message("aiplugin.quota.dialog.resets.label"))
        Text(
          text = resetText,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold
        )
      }

      // The larger gap sets the description apart from the value rows above it.
      Spacer(Modifier.height(16.dp))
      Text(
        text = SmlIjBundle.message("aiplugin.quota.dialog.description"),
        fontSize = 12.sp,
      )

      Spacer(Modifier.height(8.dp))
      Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth(), color = JewelTheme.globalColors.borders.normal)
    }
  }
