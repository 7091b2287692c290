package com.valnelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.ui.theme.LocalPsxColors
import com.valnelix.app.ui.theme.pixelBodyFamily
import com.valnelix.app.ui.theme.pixelHeadingFamily

/**
 * Single-line inset text field on the dark screen colour. The label sits above the field, the
 * placeholder shows while it is empty, and a password field masks what is typed.
 */
@Composable
fun PsxTextField(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    isPassword: Boolean = false,
) {
    val colors = LocalPsxColors.current
    val style = TextStyle(color = colors.screenText, fontSize = 12.sp, fontFamily = pixelBodyFamily)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (label != null) {
            Text(label, style = style.copy(color = colors.text, fontSize = 9.sp, fontFamily = pixelHeadingFamily))
        }
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = label ?: placeholder ?: "" }
                .background(colors.screen)
                .psxBorder(colors, false)
                .padding(8.dp),
            textStyle = style,
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text),
            decorationBox = { field ->
                Box {
                    if (text.isEmpty() && placeholder != null) {
                        Text(placeholder, style = style.copy(color = colors.screenText.copy(alpha = 0.4f)))
                    }
                    field()
                }
            },
        )
    }
}
