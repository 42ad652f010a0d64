package com.example.budgetapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.budgetapp.theme.BudgetAppTheme
import com.example.budgetapp.ui.BudgetViewModel
import com.example.budgetapp.ui.main.MainScreen

class MainActivity : ComponentActivity() {
    private val budgetViewModel: BudgetViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWidgetIntent(intent)
        setContent {
            BudgetAppTheme {
                MainScreen(onItemClick = {})
            }
        }
    }

    // A widget tap reaches the open activity here (singleTop, CLEAR_TOP).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWidgetIntent(intent)
    }

    // Also creates the view model on start, which signs in and starts collecting the data.
    private fun handleWidgetIntent(intent: Intent) {
        budgetViewModel.handleWidgetIntent(intent.getStringExtra("WIDGET_ACTION"), intent.getStringExtra("WIDGET_CATEGORY"))
    }
}
