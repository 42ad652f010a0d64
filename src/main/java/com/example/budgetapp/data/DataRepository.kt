/*
 * Gives the main screen a fixed list of names as a flow; the default emits that single list once
 * and completes.
 */
package com.example.budgetapp.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** What the main screen greets. */
interface DataRepository {
    val data: Flow<List<String>>
}

class DefaultDataRepository : DataRepository {
    override val data: Flow<List<String>> = flowOf(listOf("Android", "CMP", "window:adaptive-navigation"))
}
