package com.bradavik.renewal.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyRed

/** The scrolling column that holds a form screen's content below its top bar. */
@Composable
fun FormColumn(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

/** A single-line outlined field; [hidden] masks what is typed, for passwords. */
@Composable
fun FormField(label: String, value: String, onValueChange: (String) -> Unit, hidden: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None
    )
}

/** Full width and 48 dp tall, for both kinds of action button. */
private val ActionModifier = Modifier.fillMaxWidth().height(48.dp)
private val ActionShape = RoundedCornerShape(12.dp)

/** The screen's main action, full width in navy and teal. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = ActionModifier,
        shape = ActionShape,
        colors = ButtonDefaults.buttonColors(containerColor = Navy, contentColor = TealBright)
    ) { Text(text) }
}

/** A full-width outlined action; [contentColor] marks one that signs out. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, contentColor: Color = Color.Unspecified) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = ActionModifier,
        shape = ActionShape,
        colors = if (contentColor == Color.Unspecified) {
            ButtonDefaults.outlinedButtonColors()
        } else {
            ButtonDefaults.outlinedButtonColors(contentColor = contentColor)
        }
    ) { Text(text) }
}

/** The last attempt's error in red and its message, each only when present. */
@Composable
fun Feedback(error: String?, message: String?) {
    error?.let { Text(it, color = UrgencyRed) }
    message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
}
