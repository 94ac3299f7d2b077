/*
 * Draws the onboarding header in one vertically centred row: a 32 dp icon, an 8 dp gap, then the
 * product name in bold 22 sp text.
 */
package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.tools.intellij.aiplugin.SmlIjBundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

/** The product's mark at the top of the onboarding pages: its icon and name. */
@Composable
fun GeminiOnboardingLogo(modifier: Modifier = Modifier) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // A null content description marks the icon as decorative; the product name is in the text
    // beside it.
    Icon(SmlIconsCompose.success, null, Modifier.size(32.dp))
    Spacer(Modifier.width(8.dp))
    // The name comes from the message bundle, so it follows the bundle's text rather than a fixed
    // string.
    Text(SmlIjBundle.message("aiplugin.product.name"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
  }
}
