package com.bradavik.renewal.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyAmber
import com.bradavik.renewal.ui.theme.UrgencyGreen
import com.bradavik.renewal.ui.theme.UrgencyRed

/**
 * Small rounded label for a policy's urgency. Draft and renewed follow the status; otherwise
 * [days] (expiry minus today) picks the label and colour, and null days reads "Active".
 */
@Composable
fun UrgencyChip(status: String, days: Long?) {
    val expired = status == "EXPIRED" || (days != null && days < 0)
    val label = when {
        status == "DRAFT" -> "Draft"
        status == "RENEWED" -> "Renewed"
        expired -> "Expired"
        days == null -> "Active"
        days == 0L -> "Today"
        days == 1L -> "1 day"
        else -> "$days days"
    }
    // Amber and teal are light, so they take Navy text; the darker colours take white.
    val (background, content) = when {
        status == "DRAFT" -> Color.Gray to Color.White
        status == "RENEWED" -> UrgencyGreen to Color.White
        expired -> UrgencyRed to Color.White
        days == null -> UrgencyGreen to Color.White
        days <= 7 -> UrgencyRed to Color.White
        days <= 15 -> UrgencyAmber to Navy
        days <= 30 -> TealBright to Navy
        else -> UrgencyGreen to Color.White
    }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = background,
        contentColor = content
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium
        )
    }
}
