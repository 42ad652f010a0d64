/*
 * Wraps content in the stock MaterialTheme, with no custom colours or type.
 */
package com.example.budgetapp.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BudgetAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
