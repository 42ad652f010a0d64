/*
 * Draws the month-budget home screen widget. onUpdate hands each placed widget id to
 * updateAppWidget. That method runs on an IO coroutine: it signs in if needed, then reads this
 * month's budgets document and this month's expenses from Firestore and sums the spending per
 * category. It then fills up to five fixed rows of a RemoteViews layout and pushes them to the
 * host. The five id arrays in the companion are parallel: index i of each names the views of row
 * i, so they must keep the same length and order. Any failure is printed, and the widget keeps
 * whatever it last showed.
 */
package com.example.budgetapp

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.example.budgetapp.data.BudgetRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MonthBudgetWidgetProvider : AppWidgetProvider() {

    /**
     * Each id gets its own coroutine, so several widgets are read and redrawn independently, in no
     * fixed order of completion.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        /**
         * The number of rows the widget can show is this array's size, five; take(rowIds.size)
         * below depends on it.
         */
        private val rowIds = intArrayOf(R.id.row_0, R.id.row_1, R.id.row_2, R.id.row_3, R.id.row_4)
        private val titleIds = intArrayOf(R.id.row_title_0, R.id.row_title_1, R.id.row_title_2, R.id.row_title_3, R.id.row_title_4)
        private val amountIds = intArrayOf(R.id.row_amount_0, R.id.row_amount_1, R.id.row_amount_2, R.id.row_amount_3, R.id.row_amount_4)
        private val progressIds = intArrayOf(R.id.row_progress_0, R.id.row_progress_1, R.id.row_progress_2, R.id.row_progress_3, R.id.row_progress_4)
        private val overIds = intArrayOf(R.id.row_progress_over_0, R.id.row_progress_over_1, R.id.row_progress_over_2, R.id.row_progress_over_3, R.id.row_progress_over_4)

        /** Draws a row for each of this month's budgets, at most five, in the document's order. */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // A new scope on each call, with no lifecycle attached, so the read and redraw go on
            // after onUpdate has returned.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // As PerDayWidgetProvider does, the reads run with a signed-in identity.
                    val auth = FirebaseAuth.getInstance()
                    // Sign-in happens only when no user is present; if it fails, await throws into
                    // the catch and nothing is drawn.
                    if (auth.currentUser == null) {
                        auth.signInAnonymously().await()
                    }

                    val db = FirebaseFirestore.getInstance()
                    val data = "artifacts/${BudgetRepository.APP_ID}/public/data"
                    // The same zero-based month and [start of month, start of next month) range as
                    // PerDayWidgetProvider.
                    val start = Calendar.getInstance().apply {
                        set(Calendar.DAY_OF_MONTH, 1)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // A clone, so start keeps its value. On 15 March, start is 1 March 00:00 and
                    // end is 1 April 00:00.
                    val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
                    // The month is zero-based, so March 2031 gives "shared-2031-2".
                    val budgetId = "shared-${start.get(Calendar.YEAR)}-${start.get(Calendar.MONTH)}"
                    // A missing document yields a snapshot whose get("budgets") is null, so
                    // budgets becomes empty and every row is hidden.
                    val budgetSnap = db.collection("$data/budgets").document(budgetId).get().await()
                    @Suppress("UNCHECKED_CAST")
                    val budgets = (budgetSnap.get("budgets") as? Map<String, Any>) ?: emptyMap()

                    val expenses = db.collection("$data/expenses")
                        .whereGreaterThanOrEqualTo("timestamp", start.time)
                        .whereLessThan("timestamp", end.time)
                        .get()
                        .await()
                    val spentByCategory = mutableMapOf<String, Double>()
                    expenses.documents.forEach { doc ->
                        val category = doc.getString("category") ?: return@forEach
                        val amount = (doc.get("amount") as? Number)?.toDouble() ?: 0.0
                        spentByCategory[category] = (spentByCategory[category] ?: 0.0) + amount
                    }

                    val views = RemoteViews(context.packageName, R.layout.widget_month_budget)
                    // The entries are taken in the map's iteration order; with six budgets, the
                    // sixth is not shown.
                    val rows = budgets.entries.take(rowIds.size)
                    rowIds.forEachIndexed { i, rowId ->
                        val (category, budgetRaw) = rows.getOrNull(i) ?: run {
                            views.setViewVisibility(rowId, View.GONE)
                            return@forEachIndexed
                        }
                        // A budget value that is not a number is treated as 0, which percent turns
                        // into a full bar once any spending exists.
                        val budget = (budgetRaw as? Number)?.toDouble() ?: 0.0
                        val spent = spentByCategory[category] ?: 0.0
                        views.setViewVisibility(rowId, View.VISIBLE)
                        views.setTextViewText(titleIds[i], category)
                        // String.format uses the default locale, so the decimal separator follows
                        // it; 70 against 50 shows "$70.00 / $50.00".
                        views.setTextViewText(amountIds[i], String.format("$%.2f / $%.2f", spent, budget))
                        views.setProgressBar(progressIds[i], 100, percent(spent, budget), false)
                        // Past the budget, the over bar shows by how much, as a share of the budget.
                        if (spent > budget) {
                            views.setViewVisibility(overIds[i], View.VISIBLE)
                            views.setProgressBar(overIds[i], 100, percent(spent - budget, budget), false)
                        } else {
                            views.setViewVisibility(overIds[i], View.GONE)
                        }
                    }
                    // The whole RemoteViews, with all five rows set, replaces what the host showed
                    // before.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * The result is truncated to an int and capped at 100. For example, 30 of 100 gives 30, 20
         * of 50 gives 40, and 70 of 50 gives 100. When there is no positive budget, any spending
         * gives a full bar and none gives 0.
         */
        private fun percent(part: Double, whole: Double) = when {
            whole > 0 -> min(100.0, part / whole * 100).toInt()
            part > 0 -> 100
            else -> 0
        }
    }
}
