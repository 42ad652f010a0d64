/*
 * Mirrors the repository's expense and budget streams into StateFlows the UI observes, starting
 * only after an anonymous sign-in. Expense writes run on viewModelScope and, once the repository
 * call returns, ask each installed home-screen widget provider to redraw. An unlock flag lives
 * both in a StateFlow and in SharedPreferences, so it survives process restarts. Widget launch
 * parameters are held until the UI clears them.
 */
package com.example.budgetapp.ui

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.budgetapp.MonthBudgetWidgetProvider
import com.example.budgetapp.PerDayWidgetProvider
import com.example.budgetapp.data.BudgetRepository
import com.example.budgetapp.data.Expense
import com.google.firebase.Timestamp

import java.util.Date

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BudgetViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("budget_app_prefs", Context.MODE_PRIVATE)
    val repository = BudgetRepository()

    private val _expenses = MutableStateFlow<List<Expense>>(emptyList())
    val expenses: StateFlow<List<Expense>> = _expenses.asStateFlow()

    /**
     * Holds the nested map exactly as getBudgets() emits it; it starts empty, so observers see no
     * budgets until the first emission.
     */
    private val _budgets = MutableStateFlow<Map<String, Map<String, Double>>>(emptyMap())
    val budgets: StateFlow<Map<String, Map<String, Double>>> = _budgets.asStateFlow()

    /**
     * Read synchronously from prefs at construction, so an app unlocked earlier starts unlocked
     * without waiting for any coroutine.
     */
    private val _isUnlocked = MutableStateFlow(prefs.getBoolean("is_unlocked", false))
    val isUnlocked: StateFlow<Boolean> = _isUnlocked.asStateFlow()

    init {
        // Both collectors are children of this coroutine and start only after signInAnonymously
        // returns; they are cancelled with viewModelScope when the ViewModel is cleared.
        viewModelScope.launch {
            // Sign in anonymously before collecting data
            repository.signInAnonymously()
            
            // Start collecting data
            launch {
                // Each emission replaces the whole list rather than merging into it.
                repository.getExpenses().collect {
                    _expenses.value = it
                }
            }
            launch {
                repository.getBudgets().collect {
                    _budgets.value = it
                }
            }
        }
    }

    /**
     * Returns true only on an exact match. The StateFlow changes at once, while apply() writes the
     * flag to disk asynchronously. Nothing in this class sets it back to false.
     */
    fun unlockApp(pin: String): Boolean {
        if (pin == "0090") {
            _isUnlocked.value = true
            prefs.edit().putBoolean("is_unlocked", true).apply()
            return true
        }
        return false
    }

    /**
     * The widget broadcast follows the suspend call, so widgets redraw after the write completes;
     * if addExpense throws, the coroutine ends before any broadcast.
     */
    fun addExpense(category: String, amount: Double, description: String, date: Date) {
        viewModelScope.launch {
            repository.addExpense(category, amount, description, date)
            triggerWidgetUpdate()
        }
    }

    fun deleteExpense(id: String) {
        viewModelScope.launch {
            repository.deleteExpense(id)
            triggerWidgetUpdate()
        }
    }

    /**
     * Unlike add and delete, a failure here is caught and logged instead of propagating out of the
     * coroutine.
     */
    fun updateExpense(id: String, amount: Double, description: String, category: String, timestamp: Timestamp) {
        viewModelScope.launch {
            try {
                repository.updateExpense(id, amount, description, category, timestamp)
            } catch (e: Exception) {
                // A failed write (the expense was deleted meanwhile, say) stores nothing to redraw.
                Log.e("BudgetViewModel", "Update failed", e)
                return@launch
            }
            triggerWidgetUpdate()
        }
    }

    /**
     * For each provider, an explicit ACTION_APPWIDGET_UPDATE broadcast carrying that provider's
     * widget IDs makes the provider run its update. Providers with no placed widgets get no
     * broadcast.
     */
    private fun triggerWidgetUpdate() {
        val context = getApplication<Application>().applicationContext
        
        val appWidgetManager = AppWidgetManager.getInstance(context)
        
        // Update Month Budget Widget
        val monthWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MonthBudgetWidgetProvider::class.java))
        if (monthWidgetIds.isNotEmpty()) {
            val intent = Intent(context, MonthBudgetWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, monthWidgetIds)
            }
            context.sendBroadcast(intent)
        }

        // Update PerDay Widget
        val perDayWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, PerDayWidgetProvider::class.java))
        if (perDayWidgetIds.isNotEmpty()) {
            val intent = Intent(context, PerDayWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, perDayWidgetIds)
            }
            context.sendBroadcast(intent)
        }
    }

    /**
     * Unlike the expense writes, a budget save triggers no widget refresh.
     */
    fun saveBudgets(year: Int, month: Int, monthlyBudgets: Map<String, Double>, yearlyBudgets: Map<String, Double>) {
        viewModelScope.launch {
            repository.saveBudgets(year, month, monthlyBudgets, yearlyBudgets)
        }
    }

    private val _widgetAction = MutableStateFlow<String?>(null)
    val widgetAction: StateFlow<String?> = _widgetAction.asStateFlow()

    private val _widgetCategory = MutableStateFlow<String?>(null)
    val widgetCategory: StateFlow<String?> = _widgetCategory.asStateFlow()

    /**
     * Both values stay set until clearWidgetIntent nulls them. StateFlow skips values equal to the
     * current one, so a repeated identical intent re-emits only if cleared in between.
     */
    fun handleWidgetIntent(action: String?, category: String?) {
        _widgetAction.value = action
        _widgetCategory.value = category
    }
    
    fun clearWidgetIntent() {
        _widgetAction.value = null
        _widgetCategory.value = null
    }
}
