/*
 * Checks that launching after a reset, with no agent signed in, shows the login screen and its
 * identifier field; reset has to run before launch so the activity starts signed out.
 */
package com.bradavik.renewal

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = TestApp.closeAll()

    @Test
    fun signedOutStartShowsLogin() {
        TestApp.reset()
        TestApp.launch()
        compose.onNodeWithText("Log in").assertExists()
        compose.onNodeWithText("Email or mobile").assertExists()
    }
}
