package com.bradavik.renewal

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signedOutStartShowsLogin() {
        TestApp.reset()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Log in").assertExists()
        compose.onNodeWithText("Email or mobile").assertExists()
    }
}
