/*
 * Immutable value holding a category's name, icon, color and wide flag.
 */
package com.example.budgetapp.ui

import androidx.compose.ui.graphics.Color

data class Category(
    val name: String,
    val icon: String,
    val color: Color,
    val isWide: Boolean = false
)
