/*
 * Robolectric tests of the per-day and month-budget widgets as a launcher would show them. Native
 * graphics mode lets the per-day widget's ring bitmap be drawn, so its pixels can be read. Before
 * each test, the expenses and budgets collections are emptied. Data is then written through the
 * view model, and the update broadcasts the view model sent are handed to the providers by
 * deliverBroadcasts. Because the providers draw on background threads, each test polls with
 * waitUntil before it asserts on the drawn views, on the tap intents or on the per-day configure
 * activity's result.
 */
package com.example.budgetapp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.example.budgetapp.data.BudgetRepository
import com.example.budgetapp.ui.BudgetViewModel
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BudgetWidgetsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val now = Calendar.getInstance()
    /**
     * The month is zero-based, as saveBudgets and the widgets' document ids expect.
     */
    private val year = now.get(Calendar.YEAR)
    private val month = now.get(Calendar.MONTH)

    // The widgets read all of this month's data, and the store lives as long as the test process.
    @Before
    fun emptyTheStore() = runBlocking {
        for (name in listOf("expenses", "budgets")) {
            val collection = FirebaseFirestore.getInstance().collection("artifacts/${BudgetRepository.APP_ID}/public/data/$name")
            // Deletes one document at a time, awaiting each, so the store is empty before the test
            // body runs.
            collection.get().await().documents.forEach { collection.document(it.id).delete().await() }
        }
    }

    /** Hands the broadcasts that the app sent to the receiver that each names, as the system does. */
    private fun deliverBroadcasts() {
        // The list is copied and then cleared before delivery, so broadcasts sent while delivering
        // wait for the next call and none is delivered twice.
        val sent = shadowOf(app).broadcastIntents.toList()
        shadowOf(app).clearBroadcastIntents()
        // A new receiver of the named class is built for each intent through its no-argument
        // constructor.
        sent.forEach { (Class.forName(it.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, it) }
    }

    /** The widgets draw on a background thread: lets it and the main looper run until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Up to 250 tries, with 20 ms sleeps between them, gives at least five seconds. On timeout
        // it returns quietly, and the assertion after it reports the failure.
        repeat(250) {
            runFrames()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Reads from the view the host built for this widget from its last RemoteViews.
     */
    private fun <T : View> view(widgetId: Int, id: Int): T = widgets.getViewFor(widgetId).requireViewById(id)

    /** The colour in the middle of the ring's stroke, or null before the first draw. */
    private fun ringColor(widgetId: Int) = (view<ImageView>(widgetId, R.id.widget_image).drawable as? BitmapDrawable)?.bitmap?.getPixel(150, 16)

    /**
     * Returns the activity intent the click started, that is, the widget's pending intent.
     */
    private fun tap(widgetId: Int, id: Int): Intent {
        view<View>(widgetId, id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun perDayWidgetDrawsTheSafeSpendPerDayAndOpensTheCalendar() {
        val widgetId = widgets.createWidget(PerDayWidgetProvider::class.java, R.layout.widget_per_day)
        // Waiting for the first draw makes the later wait see a redraw with the new data rather
        // than this initial one.
        waitUntil { ringColor(widgetId) != null }
        val viewModel = startApp()
        // Today counts as a day left: on the 20th of a 31-day month, 31 - 20 + 1 = 12.
        val daysLeft = now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH) + 1

        // Sam spends 60, and the joint spending is 60 over its budget, half of which is Sam's: 90 in
        // all, which leaves 19.50 a day for the days left, today included.
        viewModel.saveBudgets(year, month, mapOf("Sam" to 90 + 19.5 * daysLeft, "Joint" to 500.0), emptyMap())
        viewModel.addExpense("Sam", 60.0, "coffee", Date())
        viewModel.addExpense("Joint", 560.0, "rent", Date())
        // The ring colour expected for this state, held as a literal.
        val expected = Color.rgb(199, 201, 72)
        deliverBroadcasts()
        waitUntil { ringColor(widgetId) == expected }

        assertEquals(expected, ringColor(widgetId))
        val opened = tap(widgetId, R.id.widget_container)
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // With no profile chosen at placement, the tap carries the profile that the provider uses
        // by default.
        assertEquals("CALENDAR" to "Sam", opened.getStringExtra("WIDGET_ACTION") to opened.getStringExtra("WIDGET_CATEGORY"))
    }

    @Test
    fun perDayWidgetOpensTheCalendarEvenWhenItsDataCannotBeRead() {
        // Offline, with no budget document held on the device, the widget's read fails.
        FirebaseFirestore.getInstance().disableNetwork()
        try {
            val widgetId = widgets.createWidget(PerDayWidgetProvider::class.java, R.layout.widget_per_day)
            // A click listener on the container shows the failed draw still ran far enough to set
            // the tap.
            waitUntil { view<View>(widgetId, R.id.widget_container).hasOnClickListeners() }

            assertEquals("CALENDAR", tap(widgetId, R.id.widget_container).getStringExtra("WIDGET_ACTION"))
        } finally {
            // The network is turned back on in finally, so later tests in the same process can
            // read the store.
            FirebaseFirestore.getInstance().enableNetwork()
        }
    }

    @Test
    fun perDayRingTurnsRedOnceSpendingPassesTheBudget() {
        val widgetId = widgets.createWidget(PerDayWidgetProvider::class.java, R.layout.widget_per_day)
        waitUntil { ringColor(widgetId) != null }
        val viewModel = startApp()
        viewModel.saveBudgets(year, month, mapOf("Sam" to 100.0), emptyMap())
        // 150 spent against a budget of 100.
        viewModel.addExpense("Sam", 150.0, "shoes", Date())
        deliverBroadcasts()
        waitUntil { ringColor(widgetId) == Color.RED }

        assertEquals(Color.RED, ringColor(widgetId))
    }

    @Test
    fun perDayProfileIsChosenWhenTheWidgetIsPlaced() {
        val widgetId = widgets.createWidget(PerDayWidgetProvider::class.java, R.layout.widget_per_day)
        val configure = Intent(app, PerDayConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(PerDayConfigureActivity::class.java, configure).setup().get()
        // The second button chooses the second profile.
        activity.requireViewById<Button>(R.id.btn_nadia).performClick()

        assertEquals("Robin", app.getSharedPreferences("PerDayWidget_$widgetId", Context.MODE_PRIVATE).getString("profile", null))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Polled, because the redraw triggered by saving the profile runs on another thread.
        waitUntil { tap(widgetId, R.id.widget_container).getStringExtra("WIDGET_CATEGORY") == "Robin" }
        assertEquals("Robin", tap(widgetId, R.id.widget_container).getStringExtra("WIDGET_CATEGORY"))

        // Started without a widget id, the activity cancels and closes at once.
        val unplaced = Robolectric.buildActivity(PerDayConfigureActivity::class.java).setup().get()
        assertTrue(unplaced.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unplaced).resultCode)
    }

    @Test
    fun monthBudgetWidgetShowsEachBudgetAgainstThisMonthsSpending() {
        val widgetId = widgets.createWidget(MonthBudgetWidgetProvider::class.java, R.layout.widget_month_budget)
        // With the store emptied, the first draw hides row 0, which marks that drawing has
        // finished.
        waitUntil { view<View>(widgetId, R.id.row_0).visibility == View.GONE }
        val viewModel = startApp()
        // Six budgets in insertion order, one more than the widget has rows.
        val budgets = linkedMapOf("Groceries" to 100.0, "Gas" to 50.0, "Car" to 80.0, "Trip" to 900.0, "Gus" to 40.0, "Christmas" to 300.0)
        viewModel.saveBudgets(year, month, budgets, emptyMap())
        viewModel.addExpense("Groceries", 30.0, "food", Date())
        viewModel.addExpense("Gas", 70.0, "fill", Date())
        // Dated last month, so the month range leaves it out of the Gas total.
        viewModel.addExpense("Gas", 5.0, "last month", Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time)
        fun text(id: Int) = view<TextView>(widgetId, id).text.toString()
        deliverBroadcasts()
        // The widget is drawn on another thread, row by row: the last row ends the drawing.
        waitUntil { text(R.id.row_title_4) == "Gus" }

        assertEquals(listOf("Groceries", "$30.00 / $100.00"), listOf(text(R.id.row_title_0), text(R.id.row_amount_0)))
        // 30 of 100 is 30%.
        assertEquals(30, view<ProgressBar>(widgetId, R.id.row_progress_0).progress)
        assertEquals(View.GONE, view<View>(widgetId, R.id.row_progress_over_0).visibility)
        // Gas is 20 over its 50: a full bar, and the over bar at 40%.
        assertEquals(listOf("Gas", "$70.00 / $50.00"), listOf(text(R.id.row_title_1), text(R.id.row_amount_1)))
        assertEquals(100, view<ProgressBar>(widgetId, R.id.row_progress_1).progress)
        assertEquals(View.VISIBLE, view<View>(widgetId, R.id.row_progress_over_1).visibility)
        assertEquals(40, view<ProgressBar>(widgetId, R.id.row_progress_over_1).progress)
        // Five rows at most, in the document's order.
        assertEquals(listOf("Car", "Trip", "Gus"), listOf(R.id.row_title_2, R.id.row_title_3, R.id.row_title_4).map(::text))
        // Row 4 holds the fifth budget; the sixth is not drawn.
        assertEquals(View.VISIBLE, view<View>(widgetId, R.id.row_4).visibility)
    }
}
