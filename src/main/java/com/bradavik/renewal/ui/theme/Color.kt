package com.bradavik.renewal.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand navy, used for the top bar and as text on light accents. */
val Navy = Color(0xFF0B2545)

/** Bright teal accent, light enough to carry Navy text. */
val TealBright = Color(0xFF2EC4B6)

/** Safe / renewed state. */
val UrgencyGreen = Color(0xFF2E7D32)

/** Expired or due within a week. */
val UrgencyRed = Color(0xFFC62828)

/** Due in 8 to 15 days; light enough to carry Navy text. */
val UrgencyAmber = Color(0xFFFFB300)
