package com.valnelix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valnelix.app.ui.DeckScreen
import com.valnelix.app.ui.DeckViewModel
import com.valnelix.app.ui.theme.ClassicGrey
import com.valnelix.app.ui.theme.PsxTheme
import com.valnelix.app.ui.theme.psxTypography

/** The window's background, the classic scheme's, as the theme in res/values/styles.xml. */
val PSX_DarkBackground: Color = ClassicGrey.bg

/** App-wide Material theme: dark, with the pixel typography. */
@Composable
fun ValneLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(background = PSX_DarkBackground, surface = PSX_DarkBackground),
        typography = psxTypography,
        content = content,
    )
}

/** The activity's DeckViewModel, and its deck screen in the colours the user chose. */
@Composable
fun MainScreen(viewModel: DeckViewModel = viewModel()) {
    val colors by viewModel.colors.collectAsState()
    PsxTheme(colors) { DeckScreen(viewModel) }
}
