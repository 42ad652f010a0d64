/*
 * Lets the user pick and order the categories shown on one quick-input home-screen widget, then
 * stores that choice and redraws the widget. onCreate reads the widget id from the launching
 * intent and builds the screen in code. It wires up a RecyclerView whose adapter and drag helper
 * both read and change the shared categories list in place, so the list's order and checkbox flags
 * are the selection. Saving keeps the checked items in their current order and writes them as one
 * comma-joined string to preferences keyed by the widget id. It then calls the provider to redraw
 * and returns the id with RESULT_OK.
 */
package com.example.budgetapp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

class QuickInputConfigureActivity : Activity() {
    /**
     * Stays INVALID until onCreate reads the extra; saveSelection uses it for both the preferences
     * file name and the result intent.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * isSelected is a var because the checkbox listener flips it directly on the list element.
     */
    data class CatItem(val name: String, val emoji: String, var isSelected: Boolean)
    /**
     * This list's order is the display order and, after drags, the saved order; it is built fresh
     * with every entry unchecked whenever the activity is created.
     */
    private val categories = mutableListOf(
        CatItem("Alex", "🧑", false),
        CatItem("Sam", "👩", false),
        CatItem("Joint", "🤝", false),
        CatItem("Groceries", "🛒", false),
        CatItem("Gas", "⛽", false),
        CatItem("Gus", "🐩", false),
        CatItem("Car", "🚗", false),
        CatItem("Trip", "✈️", false),
        CatItem("Christmas", "🎄", false),
        CatItem("Alex Golf", "🏌️‍♂️", false),
        CatItem("Sam Golf", "🏌️‍♀️", false)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Setting CANCELED first means that backing out, or finishing early below, tells the host
         * the widget was not configured.
         */
        setResult(RESULT_CANCELED)
        /**
         * The two fallbacks cover both a null intent or extras bundle and a bundle that lacks the
         * key.
         */
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Adds a fixed 32 pixels on top of each system bar inset, so a 24 px status bar gives
            // 56 px of top padding.
            v.setPadding(systemBars.left + 32, systemBars.top + 32, systemBars.right + 32, systemBars.bottom + 32)
            insets
        }

        val infoTv = TextView(this).apply {
            text = "Select up to 8 categories and drag '≡' to reorder them."
            textSize = 16f
            setPadding(0, 0, 0, 32)
            setTextColor(Color.DKGRAY)
        }
        layout.addView(infoTv)

        val adapter = CatAdapter()
        val recyclerView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@QuickInputConfigureActivity)
            this.adapter = adapter
            // Zero height with weight 1 lets the list fill the space between the label and the
            // button, keeping the button on screen however long the list is.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }

        /**
         * Only up and down drags are enabled, and the swipe directions are 0, so onSwiped has
         * nothing to handle.
         */
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // Swapping the backing list at each drag step keeps positions in step with
                // notifyItemMoved; a drag across several rows becomes a chain of adjacent swaps.
                Collections.swap(categories, from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        })
        touchHelper.attachToRecyclerView(recyclerView)

        layout.addView(recyclerView)

        val btn = Button(this).apply {
            text = "Save Widget"
            setOnClickListener {
                // Each entry is built as emoji, one space, then name, in list order; the provider
                // splits on the first space to recover the two parts.
                val selected = categories.filter { it.isSelected }.map { "${it.emoji} ${it.name}" }
                // Eight matches the number of slots the provider fills; the limit is checked only
                // here at save time, not while boxes are ticked.
                if (selected.size > 8) {
                    Toast.makeText(this@QuickInputConfigureActivity, "Please select up to 8 categories.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (selected.isEmpty()) {
                    Toast.makeText(this@QuickInputConfigureActivity, "Please select at least 1 category.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                saveSelection(selected)
            }
        }
        layout.addView(btn)
        setContentView(layout)
    }

    /**
     * The file name includes the widget id so that each placed widget keeps its own list; apply()
     * writes to disk later, but the in-memory value is already visible to the provider call below.
     */
    private fun saveSelection(selected: List<String>) {
        val prefs = getSharedPreferences("QuickInputWidget_$appWidgetId", Context.MODE_PRIVATE).edit()
        prefs.putString("categories_ordered", selected.joinToString(","))
        prefs.apply()

        val appWidgetManager = AppWidgetManager.getInstance(this)
        QuickInputWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The returned intent carries the same widget id that arrived in the launching intent.
        setResult(RESULT_OK, resultValue)
        finish()
    }

    inner class CatAdapter : RecyclerView.Adapter<CatAdapter.ViewHolder>() {
        inner class ViewHolder(val view: LinearLayout, val cb: CheckBox, val tvDrag: TextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(16, 24, 16, 24)
                gravity = android.view.Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.WHITE)
            }
            val cb = CheckBox(parent.context).apply {
                textSize = 18f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvDrag = TextView(parent.context).apply {
                text = "≡"
                textSize = 24f
                setPadding(16, 0, 16, 0)
                setTextColor(Color.GRAY)
            }
            layout.addView(cb)
            layout.addView(tvDrag)
            return ViewHolder(layout, cb, tvDrag)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = categories[position]
            // Clearing the old listener before setting isChecked stops a recycled holder's
            // previous listener from writing this row's state into a different item.
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.text = "${item.emoji} ${item.name}"
            holder.cb.isChecked = item.isSelected
            // The listener captures the item object rather than the position, so it stays correct
            // after drags swap list entries.
            holder.cb.setOnCheckedChangeListener { _, isChecked ->
                item.isSelected = isChecked
            }
        }

        override fun getItemCount() = categories.size
    }
}
