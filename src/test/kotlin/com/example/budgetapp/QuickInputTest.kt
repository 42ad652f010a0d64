/*
 * Robolectric tests of QuickInputConfigureActivity and QuickInputWidgetProvider. The configure
 * activity's views are found by position: child 1 of the content root is the category list, child
 * 2 is the save button, and each list row has a CheckBox as its first child. A save stores the
 * ticked categories in the shared preferences file QuickInputWidget_<id>, under the key
 * categories_ordered, as comma-joined "emoji title" entries in list order. The widget shows each
 * entry in a slot, with the emoji and the title in separate views. Its column count follows the
 * width that the host reports.
 */
package com.example.budgetapp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickInputTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun placeWidget() = widgets.createWidget(QuickInputWidgetProvider::class.java, R.layout.widget_quick_input)

    private fun configure(widgetId: Int?): Activity {
        val intent = Intent(app, QuickInputConfigureActivity::class.java)
        widgetId?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        return Robolectric.buildActivity(QuickInputConfigureActivity::class.java, intent).setup().get()
    }

    private fun Activity.content() = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /**
     * Positional lookups: if the configure layout's children are reordered, these helpers find the
     * wrong views.
     */
    private fun Activity.list() = content().getChildAt(1) as RecyclerView

    /** The row at [position], scrolled into view. */
    private fun Activity.row(position: Int): ViewGroup {
        // Scrolling and running frames binds the row first; the !! fails if the position never
        // gets laid out.
        list().scrollToPosition(position)
        runFrames()
        return list().findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup
    }

    /**
     * performClick toggles the box, so ticking a position twice leaves it unticked.
     */
    private fun Activity.tick(vararg positions: Int) = positions.forEach { (row(it).getChildAt(0) as CheckBox).performClick() }

    private fun Activity.save() = (content().getChildAt(2) as Button).performClick()

    /** Long-presses the row at [from] and drags it down over the next [rows] rows, as a finger does. */
    private fun Activity.drag(from: Int, rows: Int) {
        val list = list()
        val start = row(from)
        val x = start.width / 2f
        var y = start.top + start.height / 2f
        val downTime = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
        // Idling past the long-press timeout, plus 100 ms, lets the long press register before any
        // move arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Four moves of a quarter row height for each row: rows = 2 gives 8 moves, two row heights
        // down.
        repeat(rows * 4) {
            y += start.height / 4f
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            runFrames()
        }
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        runFrames()
    }

    private fun text(widgetId: Int, id: Int) = widgets.getViewFor(widgetId).requireViewById<TextView>(id).text.toString()

    private fun visible(widgetId: Int, id: Int) = widgets.getViewFor(widgetId).requireViewById<View>(id).visibility == View.VISIBLE

    private fun stored(widgetId: Int) = app.getSharedPreferences("QuickInputWidget_$widgetId", Context.MODE_PRIVATE).getString("categories_ordered", null)

    @Test
    fun configureStoresTheTickedCategoriesInTheOrderShownAndDrawsTheWidget() {
        val widgetId = placeWidget()
        val activity = configure(widgetId)
        activity.tick(1, 2, 4) // Sam, Joint, Gas
        activity.drag(from = 1, rows = 2) // Sam goes below Joint and Groceries
        activity.save()

        // The stored order follows the list after the drag, not the order of ticking.
        assertEquals("🤝 Joint,👩 Sam,⛽ Gas", stored(widgetId))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
        assertEquals(listOf("🤝", "Joint", "👩", "Sam", "⛽", "Gas"), (0..2).flatMap { listOf(text(widgetId, emojiIds[it]), text(widgetId, titleIds[it])) })
        // Three entries fill the first three of the eight slots; the rest are hidden.
        assertEquals(listOf(true, true, true, false, false, false, false, false), slotIds.map { visible(widgetId, it) })
    }

    @Test
    fun configureRefusesNoneOrMoreThanEightAndClosesWithoutAWidgetId() {
        val widgetId = placeWidget()
        val activity = configure(widgetId)
        // Saving with nothing ticked shows a toast and stores nothing.
        activity.save()
        assertEquals("Please select at least 1 category.", ShadowToast.getTextOfLatestToast())

        // Nine ticks exceed the limit of eight.
        activity.tick(0, 1, 2, 3, 4, 5, 6, 7, 8)
        activity.save()
        assertEquals("Please select up to 8 categories.", ShadowToast.getTextOfLatestToast())
        assertNull(stored(widgetId))
        // A refused save leaves the activity open for another try.
        assertTrue(!activity.isFinishing)

        val unplaced = configure(null)
        assertTrue(unplaced.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unplaced).resultCode)
    }

    @Test
    fun widgetFollowsItsWidthAndATapOpensTheAppWithTheCategory() {
        val widgetId = placeWidget()
        // commit writes at once, so the provider reads the value on the next redraw.
        app.getSharedPreferences("QuickInputWidget_$widgetId", Context.MODE_PRIVATE).edit().putString("categories_ordered", "🛒 Groceries,🚗 Car").commit()
        fun resize(minWidthDp: Int) {
            val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp) }
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, options)
            // As the launcher's host does: the provider hears of the new size.
            QuickInputWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        }
        fun columns() = widgets.getViewFor(widgetId).requireViewById<GridLayout>(R.id.grid_layout).columnCount

        resize(250)
        // 250 dp gives 8 columns and 130 dp gives 4; only these two widths are checked.
        assertEquals(8, columns())
        assertEquals(listOf("Groceries", "Car"), listOf(text(widgetId, R.id.title_0), text(widgetId, R.id.title_1)))
        assertEquals(listOf(true, true, false), listOf(R.id.slot_0, R.id.slot_1, R.id.slot_2).map { visible(widgetId, it) })
        resize(130)
        assertEquals(4, columns())

        // Tapping the second slot opens the app with that slot's category.
        widgets.getViewFor(widgetId).requireViewById<View>(R.id.slot_1).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("INPUT" to "Car", opened.getStringExtra("WIDGET_ACTION") to opened.getStringExtra("WIDGET_CATEGORY"))

        // An emptied selection leaves the widget as it was.
        app.getSharedPreferences("QuickInputWidget_$widgetId", Context.MODE_PRIVATE).edit().putString("categories_ordered", "").commit()
        resize(250)
        // The provider did not redraw for the empty selection, so the 4 columns from the 130 dp
        // layout remain even though 250 dp was reported.
        assertEquals(4, columns())
        assertEquals("Car", text(widgetId, R.id.title_1))
    }

    private companion object {
        val slotIds = listOf(R.id.slot_0, R.id.slot_1, R.id.slot_2, R.id.slot_3, R.id.slot_4, R.id.slot_5, R.id.slot_6, R.id.slot_7)
        /**
         * Only the first three slots' emoji and title ids are listed, enough for the three entries
         * the configure test saves.
         */
        val emojiIds = listOf(R.id.emoji_0, R.id.emoji_1, R.id.emoji_2)
        val titleIds = listOf(R.id.title_0, R.id.title_1, R.id.title_2)
    }
}
