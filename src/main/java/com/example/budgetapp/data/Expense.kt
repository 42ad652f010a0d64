package com.example.budgetapp.data

import com.google.firebase.Timestamp

/**
 * One stored expense. Every field has a default, so Firestore's toObject can build it from a
 * document before filling the fields it finds.
 */
data class Expense(
    var id: String = "",
    var category: String = "",
    var amount: Double = 0.0,
    var description: String = "",
    var timestamp: Timestamp? = null
)

/** A budgets document: category name to amount, monthly ("shared-<year>-<month>") or yearly. */
data class BudgetDoc(
    var budgets: Map<String, Double> = emptyMap()
)
