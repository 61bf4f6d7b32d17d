/*
 * Wraps the Material 3 TopAppBar so that screens share one look; callers supply only the title
 * text and an optional back callback.
 */
package com.bradavik.renewal.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.bradavik.renewal.ui.theme.Navy

/**
 * Navy top bar with a white title. The back arrow is shown only when [onBack] is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBack: (() -> Unit)? = null) {
    // This call needs the ExperimentalMaterial3Api opt-in declared on the function.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) {
                // Inside the null check onBack is smart-cast to non-null, so it passes straight
                // through as the click handler; the auto-mirrored arrow flips in right-to-left
                // layouts.
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back"
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Navy,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White
        )
    )
}
