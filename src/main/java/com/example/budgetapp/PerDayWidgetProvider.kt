/*
 * Draws a home-screen widget showing how much one profile can still spend per day this month. On
 * each update it makes the widget open the app's calendar view when tapped. It then fetches the
 * month's budget limits and expenses from Firestore on a background coroutine and computes a daily
 * allowance. That number is drawn as text inside a coloured ring on a bitmap, which is pushed to
 * the widget. The layout is sent to the widget only when the coroutine ends, whether the fetch
 * succeeds or fails.
 */
package com.example.budgetapp

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.RemoteViews
import com.example.budgetapp.data.BudgetRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PerDayWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget id is refreshed on its own, and each can show a different profile.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it can be called without a provider instance, for
         * example to refresh one widget after its profile changes.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Each widget instance stores the profile it shows
            val prefs = context.getSharedPreferences("PerDayWidget_$appWidgetId", Context.MODE_PRIVATE)
            // A widget with no stored profile falls back to the first of the two personal
            // profiles.
            val profile = prefs.getString("profile", "Sam") ?: "Sam"

            val views = RemoteViews(context.packageName, R.layout.widget_per_day)

            // Set the click intent to open MainActivity with the Calendar parameter
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("WIDGET_ACTION", "CALENDAR")
                putExtra("WIDGET_CATEGORY", profile)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The widget id is used as the request code, so each widget gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT then replaces that intent's extras if the profile
            // has changed.
            val pendingIntent = PendingIntent.getActivity(
                context, 
                appWidgetId, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // Launch a coroutine to fetch fresh data
            CoroutineScope(Dispatchers.IO).launch {
                // Any failure in sign-in, the queries or drawing lands in the catch below.
                try {
                    val auth = FirebaseAuth.getInstance()
                    if (auth.currentUser == null) {
                        // Makes sure a signed-in user exists before Firestore is read.
                        auth.signInAnonymously().await()
                    }

                    val db = FirebaseFirestore.getInstance()
                    val now = Calendar.getInstance()
                    val year = now.get(Calendar.YEAR)
                    // The 0-based month goes straight into the budget document id, so the third
                    // month of the year reads the document ending in -2.
                    val month = now.get(Calendar.MONTH) // 0-11

                    // 1. Fetch Budget Limits
                    val budgetRef = db.collection("artifacts").document(BudgetRepository.APP_ID).collection("public").document("data").collection("budgets").document("shared-$year-$month")
                    // A missing budget document yields null data, which becomes an empty map. The
                    // defaults further down then apply.
                    val budgetSnap = budgetRef.get().await()
                    val budgetsData = budgetSnap.data ?: emptyMap<String, Any>()
                    
                    @Suppress("UNCHECKED_CAST")
                    val budgets = (budgetsData["budgets"] as? Map<String, Any>) ?: emptyMap()

                    // 2. Fetch Expenses for this month
                    val expensesRef = db.collection("artifacts").document(BudgetRepository.APP_ID).collection("public").document("data").collection("expenses")
                    
                    // Together with endTimestamp this builds the half-open range from the first
                    // instant of this month up to the first instant of next month. In December,
                    // add(MONTH, 1) rolls over into January of the next year.
                    val startCal = Calendar.getInstance().apply {
                        set(year, month, 1, 0, 0, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    val startTimestamp = startCal.time
                    val endTimestamp = Calendar.getInstance().apply {
                        set(year, month, 1, 0, 0, 0)
                        set(Calendar.MILLISECOND, 0)
                        add(Calendar.MONTH, 1)
                    }.time

                    val querySnap = expensesRef
                        .whereGreaterThanOrEqualTo("timestamp", startTimestamp)
                        .whereLessThan("timestamp", endTimestamp)
                        .get()
                        .await()

                    var totalSpentProfile = 0.0
                    var totalSpentJoint = 0.0

                    // Expenses whose category is neither this profile nor Joint are ignored. A
                    // missing or non-numeric amount counts as 0.
                    querySnap.documents.forEach { doc ->
                        val person = doc.getString("category")
                        val amount = (doc.get("amount") as? Number)?.toDouble() ?: 0.0
                        if (person == profile) totalSpentProfile += amount
                        else if (person == "Joint") totalSpentJoint += amount
                    }

                    // 3. Calculation Logic
                    val defaultBudgets = mapOf("Sam" to 200.0, "Robin" to 200.0, "Joint" to 500.0)
                    // A stored budget wins over the default. A profile found in neither map gets
                    // 0.0. A stored value that is not a Number also becomes 0.0 on the next line.
                    val personalBudgetRaw = budgets[profile] ?: defaultBudgets[profile] ?: 0.0
                    val personalBudget = (personalBudgetRaw as? Number)?.toDouble() ?: 0.0
                    val jointBudgetRaw = budgets["Joint"] ?: defaultBudgets["Joint"] ?: 0.0
                    val jointBudget = (jointBudgetRaw as? Number)?.toDouble() ?: 0.0
                    // Only joint spending above the joint budget is charged, split in half.
                    // Example: personal budget 200, own spending 120, joint spending 560 against
                    // 500 gives overage 60 and share 30. Spent is then 150 and left is 50.
                    val jointOverage = max(0.0, totalSpentJoint - jointBudget)
                    val jointOverageShare = jointOverage / 2.0
                    // Only the two personal profiles share the joint overage
                    val splitOverage = if (profile == "Sam" || profile == "Robin") jointOverageShare else 0.0

                    val spent = totalSpentProfile + splitOverage
                    val left = personalBudget - spent

                    val currentDay = now.get(Calendar.DAY_OF_MONTH)
                    val lastDayOfMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH)
                    // Today counts as a remaining day. Continuing the example, day 21 of a 30-day
                    // month gives 10 days and a safeDaily of 5.0. The max(1, …) keeps the divisor
                    // from being zero or negative.
                    val daysRemaining = max(1, lastDayOfMonth - currentDay + 1)

                    val safeDaily = left / daysRemaining

                    // 4. Color Logic
                    val cap = 26.0
                    // The colour scale is pinned to the cap. A safeDaily of 0 or below clamps to
                    // ratio 0, which is red (255,0,0). A value of 13 gives ratio 0.5, which is
                    // orange (255,165,0). A value of exactly 26 takes the else branch at ratio 0,
                    // which is light green (144,238,144).
                    val color = if (safeDaily < cap) {
                        val ratio = max(0f, min(1f, (safeDaily / cap).toFloat()))
                        if (ratio < 0.5f) {
                            // Red to Orange
                            val r = 255
                            val g = (ratio * 2 * 165).toInt()
                            val b = 0
                            Color.argb(255, r, g, b)
                        } else {
                            // Orange to Light Green
                            val r = (255 - (ratio - 0.5f) * 2 * 111).toInt() // 255 -> 144
                            val g = (165 + (ratio - 0.5f) * 2 * 73).toInt()  // 165 -> 238
                            val b = (0 + (ratio - 0.5f) * 2 * 144).toInt()   // 0 -> 144
                            Color.argb(255, r, g, b)
                        }
                    } else {
                        // Above the cap, the ratio reaches 1 at twice the cap, so 52 or more gives
                        // pure green (0,255,0).
                        val ratio = max(0f, min(1f, ((safeDaily - cap) / cap).toFloat()))
                        // Light Green to Bright Green
                        val r = (144 + (ratio * -144)).toInt() // 144 -> 0
                        val g = (238 + (ratio * 17)).toInt()   // 238 -> 255
                        val b = (144 + (ratio * -144)).toInt() // 144 -> 0
                        Color.argb(255, r, g, b)
                    }

                    // 5. Draw to Bitmap
                    val size = 300
                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    val paint = Paint().apply {
                        isAntiAlias = true
                        this.color = color
                        style = Paint.Style.STROKE
                        strokeWidth = 32f
                    }
                    
                    val padding = 16f
                    val centerX = size / 2f
                    val centerY = size / 2f
                    // The stroke is centred on the radius and is 32 wide, so it reaches 16 px
                    // beyond 134. Its outer edge then sits exactly at the 150 px half-width and is
                    // not clipped.
                    val radius = size / 2f - padding

                    canvas.drawCircle(centerX, centerY, radius, paint)

                    val textPaint = Paint().apply {
                        isAntiAlias = true
                        this.color = Color.WHITE
                        textAlign = Paint.Align.CENTER
                        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    }

                    textPaint.textSize = 70f
                    // The y coordinate is the text baseline, so the amount sits just above centre.
                    // A negative allowance prints with the minus after the dollar sign, e.g.
                    // "$-3.00".
                    canvas.drawText(String.format("$%.2f", safeDaily), centerX, centerY, textPaint)

                    textPaint.textSize = 35f
                    textPaint.typeface = Typeface.DEFAULT
                    canvas.drawText("per day", centerX, centerY + 45f, textPaint)

                    // The bitmap and the click intent are sent together in one update of the
                    // RemoteViews.
                    views.setImageViewBitmap(R.id.widget_image, bitmap)
                    appWidgetManager.updateAppWidget(appWidgetId, views)

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Without fresh data the figure is not drawn, but the tap still opens the app.
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            }
        }
    }
}
