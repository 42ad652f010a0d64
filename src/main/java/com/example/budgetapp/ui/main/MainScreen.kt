/*
 * Collects a view model's UI state and renders it: on success, each string in the list becomes one
 * greeting line in a column; on error, the message text is shown; while loading, nothing is drawn.
 * The stateful overload delegates to the stateless one, which the previews call directly.
 */
package com.example.budgetapp.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import com.example.budgetapp.data.DefaultDataRepository
import com.example.budgetapp.theme.BudgetAppTheme

@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MainScreenViewModel = viewModel {
        MainScreenViewModel(
            dataRepository = DefaultDataRepository()
        )
    }
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Copying the delegated state into a local val lets the branches smart-cast it.
    when (val state = uiState) {
        is MainScreenUiState.Success -> MainScreen(
            data = state.data,
            modifier = modifier
        )

        is MainScreenUiState.Error -> {
            // Show an error message
            Text(text = "Error loading data: ${state.throwable.message}")
        }

        // Loading renders nothing, leaving the area blank.
        MainScreenUiState.Loading -> { }
    }
}

@Composable
fun MainScreen(
    data: List<String>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        data.forEach { str ->
            Greeting(name = str)
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    BudgetAppTheme {
        MainScreen(data = listOf("Android", "CMP", "window:adaptive-navigation"))
    }
}

/**
 * A fixed 400×800 dp canvas gives a portrait-shaped preview.
 */
@Preview(
    showBackground = true,
    widthDp = 400,
    heightDp = 800
)
@Composable
fun MainScreenPortraitPreview() {
    BudgetAppTheme {
        MainScreen(data = listOf("Android", "CMP", "window:adaptive-navigation"))
    }
}
