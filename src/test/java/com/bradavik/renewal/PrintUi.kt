package com.bradavik.renewal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Not a test (no *Test suffix, so `mvn test` skips it): starts the app and prints its UI tree. */
@RunWith(AndroidJUnit4::class)
class PrintUi {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun print() {
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
