/*
 * Robolectric tests of BudgetViewModel and its repository against the Firestore store the tests
 * reach. Each test starts the app through startApp and calls runFrames so that pending callbacks
 * and listener deliveries run before it asserts. Some tests write documents to the expenses
 * collection directly, bypassing the view model, to check how it reads data it did not write
 * itself. They cover unlocking and its persistence, live listing and ordering, the reading of
 * amounts and timestamps, and the storing of adds, edits and deletes with the widget redraws they
 * trigger. They also cover monthly and yearly budgets and duplicate detection.
 */
package com.example.budgetapp

import android.appwidget.AppWidgetManager
import com.example.budgetapp.data.BudgetRepository
import com.example.budgetapp.ui.BudgetViewModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BudgetViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same collection path that the widgets read, so direct writes here reach every reader.
     */
    private val expensesRef = FirebaseFirestore.getInstance().collection("artifacts/${BudgetRepository.APP_ID}/public/data/expenses")

    // The store lives as long as the test process, so each test tells its own expenses apart.
    private fun BudgetViewModel.expensesNamed(prefix: String) = expenses.value.filter { it.description.startsWith(prefix) }

    /**
     * Goes back the given number of calendar days from now, keeping the current time of day.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time

    @Test
    fun unlockSurvivesARestartAndOtherPinsAreRefused() {
        val viewModel = startApp()
        // A wrong pin returns false and leaves the app locked.
        assertFalse(viewModel.unlockApp("1234"))
        assertFalse(viewModel.isUnlocked.value)

        assertTrue(viewModel.unlockApp("0090"))
        assertTrue(viewModel.isUnlocked.value)
        // A freshly started view model still sees the unlock, so the state outlives the first
        // instance.
        assertTrue(startApp().isUnlocked.value)
    }

    @Test
    fun expensesAreListedNewestFirstLiveAndATimestampMapIsRead() {
        val viewModel = startApp()
        runBlocking {
            // The integer amount 40 and a timestamp stored as a seconds/nanoseconds map check how
            // documents not written by the app are read.
            expensesRef.add(mapOf("category" to "Gas", "amount" to 40, "description" to "list-old", "timestamp" to Timestamp(daysAgo(3)))).await()
            expensesRef.add(mapOf("category" to "Car", "amount" to 9.5, "description" to "list-new", "timestamp" to Timestamp(daysAgo(1)))).await()
            expensesRef.add(mapOf("category" to "Trip", "amount" to 7.0, "description" to "list-map", "timestamp" to mapOf("seconds" to 1_700_000_000L, "nanoseconds" to 5))).await()
        }
        runFrames()

        val listed = viewModel.expensesNamed("list-")
        // The ordering check leaves out list-map, whose place in the list is not asserted.
        assertEquals(listOf("list-new", "list-old"), listed.map { it.description } - "list-map")
        assertEquals(Timestamp(1_700_000_000L, 5), listed.single { it.description == "list-map" }.timestamp)
        // The stored integer comes back as the Double 40.0.
        assertEquals(40.0, listed.single { it.description == "list-old" }.amount, 0.0)
    }

    @Test
    fun addEditAndDeleteAreStoredListedAndRedrawThePlacedWidgets() {
        // Both kinds of widget are placed before the app starts, so the view model's redraw
        // broadcasts have ids to target.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val monthWidget = widgets.createWidget(MonthBudgetWidgetProvider::class.java, R.layout.widget_month_budget)
        val perDayWidget = widgets.createWidget(PerDayWidgetProvider::class.java, R.layout.widget_per_day)
        val viewModel = startApp()

        viewModel.addExpense("Groceries", 12.5, "edit-milk", daysAgo(2))
        runFrames()
        val added = viewModel.expensesNamed("edit-").single()
        assertEquals("Groceries" to 12.5, added.category to added.amount)
        val stored = Calendar.getInstance().apply { time = added.timestamp!!.toDate() }
        // The assertion holds only if addExpense stores the chosen day at 12:00, not at the
        // current time of day.
        assertEquals(12, stored.get(Calendar.HOUR_OF_DAY))
        assertEquals(Calendar.getInstance().apply { time = daysAgo(2) }.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR))

        viewModel.updateExpense(added.id, 20.0, "edit-bread", "Gas", Timestamp(daysAgo(1)))
        runFrames()
        val updated = viewModel.expensesNamed("edit-").single()
        assertEquals(listOf("edit-bread", "Gas", 20.0), listOf(updated.description, updated.category, updated.amount))

        viewModel.deleteExpense(added.id)
        runFrames()
        assertTrue(viewModel.expensesNamed("edit-").isEmpty())
        // An edit of an expense that was deleted meanwhile stores nothing, redraws nothing and
        // does not crash the app.
        val crashes = mutableListOf<Throwable>()
        // The thread's crash handler is swapped for one that collects crashes, so a crash from the
        // failed edit can be asserted instead of ending the test; the old handler is put back
        // before the assertion.
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        viewModel.updateExpense(added.id, 30.0, "edit-gone", "Gas", Timestamp(daysAgo(1)))
        runFrames()
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(viewModel.expensesNamed("edit-").isEmpty())

        // Each change asked both placed widgets to redraw.
        val updates = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        for (widget in listOf(MonthBudgetWidgetProvider::class.java to monthWidget, PerDayWidgetProvider::class.java to perDayWidget)) {
            val sent = updates.filter { it.component?.className == widget.first.name }
            // Three broadcasts per widget, one each for the add, the edit and the delete; the edit
            // of the deleted expense sends none.
            assertEquals(3, sent.size)
            // Each broadcast names only its own widget's id.
            assertTrue(sent.all { it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.contentEquals(intArrayOf(widget.second)) })
        }
    }

    @Test
    fun budgetsAreSavedMonthlyAndYearlyAndListedByDocumentId() {
        val viewModel = startApp()
        // Month 2 of 2031 is stored under "shared-2031-2", and the yearly amounts under
        // "yearly-shared-2031".
        viewModel.saveBudgets(2031, 2, mapOf("Sam" to 210.0, "Joint" to 480.0), mapOf("Sam" to 2500.0))
        runFrames()

        assertEquals(mapOf("Sam" to 210.0, "Joint" to 480.0), viewModel.budgets.value["shared-2031-2"])
        assertEquals(mapOf("Sam" to 2500.0), viewModel.budgets.value["yearly-shared-2031"])
    }

    @Test
    fun duplicateIsTheSameDescriptionAndAmountWithinTheLastDay() = runBlocking {
        // The repository is tested directly, without the view model's flows.
        val repository = startApp().repository
        repository.addExpense("Gas", 55.0, "dup-fill", Date())
        expensesRef.add(mapOf("category" to "Car", "amount" to 80.0, "description" to "dup-wash", "timestamp" to Timestamp(daysAgo(2)))).await()

        // The same description and amount within the last day counts as a duplicate. A 0.01
        // difference in amount does not, and neither does a match two days old.
        assertTrue(repository.isDuplicateExpense("dup-fill", 55.0))
        assertFalse(repository.isDuplicateExpense("dup-fill", 55.01))
        assertFalse(repository.isDuplicateExpense("dup-wash", 80.0))
    }
}
