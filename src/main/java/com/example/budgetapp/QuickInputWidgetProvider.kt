/*
 * Draws each quick-input widget from the category list its configure screen saved, sizing the grid
 * to the widget's width. onUpdate and size-option changes both go through the companion
 * updateAppWidget, which the configure activity also calls directly after saving. It reads the
 * ordered string, falling back to a string set when that is absent, and picks a column count from
 * the minimum width. It then fills up to eight fixed slots with an emoji and a name, each opening
 * MainActivity with that category name, and hides the remaining slots.
 */
package com.example.budgetapp

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

class QuickInputWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Resizing changes the minimum width, so the widget is rebuilt to recompute its columns.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("QuickInputWidget_$appWidgetId", Context.MODE_PRIVATE)
            val selectedCatsStr = prefs.getString("categories_ordered", null)
            val selectedCats = when {
                // Fall back to the unordered category set when no ordered list is stored
                selectedCatsStr == null -> prefs.getStringSet("categories", emptySet())?.toList() ?: return
                // An empty stored string becomes an empty list and stops below, instead of split
                // returning one blank entry.
                selectedCatsStr.isEmpty() -> emptyList()
                else -> selectedCatsStr.split(",")
            }

            // With nothing selected the widget is left as it was; no RemoteViews are pushed.
            if (selectedCats.isEmpty()) return

            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val cellWidthDp = 60.0
            // A 250 dp minimum width gives 250 / 60 ≈ 4.17, which rounds to 4; widths under 30 dp,
            // or a missing value read as 0, still get 1.
            val minGridColumns = Math.round(minWidth / cellWidthDp).toInt().coerceAtLeast(1)

            val views = RemoteViews(context.packageName, R.layout.widget_quick_input)
            // Each estimated cell becomes two grid columns, so 4 cells give 8 columns.
            val totalColumns = minGridColumns * 2
            views.setInt(R.id.grid_layout, "setColumnCount", totalColumns)

            val maxItems = 8

            for (i in 0 until maxItems) {
                // Slot, emoji and title view ids are resolved at run time from the names slot_i,
                // emoji_i and title_i in the layout.
                val slotId = context.resources.getIdentifier("slot_$i", "id", context.packageName)
                val emojiId = context.resources.getIdentifier("emoji_$i", "id", context.packageName)
                val titleId = context.resources.getIdentifier("title_$i", "id", context.packageName)

                if (i < selectedCats.size) {
                    val rawText = selectedCats[i]
                    // Splits on the first space only: "🛒 Groceries" gives emoji "🛒" and name
                    // "Groceries", while a value with no space, such as "Gas", is used as both the
                    // emoji and the name.
                    val parts = rawText.split(" ", limit = 2)
                    val emoji = parts.getOrElse(0) { "" }
                    val catName = parts.getOrElse(1) { rawText }

                    views.setViewVisibility(slotId, android.view.View.VISIBLE)
                    views.setTextViewText(emojiId, emoji)
                    views.setTextViewText(titleId, catName)

                    val intent = Intent(context, MainActivity::class.java).apply {
                        putExtra("WIDGET_ACTION", "INPUT")
                        putExtra("WIDGET_CATEGORY", catName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    // Distinct request code per widget and slot so each slot keeps its own extras
                    val pendingIntent = PendingIntent.getActivity(
                        context, appWidgetId * 100 + i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // Tapping anywhere in the slot fires that slot's own pending intent.
                    views.setOnClickPendingIntent(slotId, pendingIntent)
                } else {
                    // GONE rather than INVISIBLE, so unused slots take up no grid space.
                    views.setViewVisibility(slotId, android.view.View.GONE)
                }
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
