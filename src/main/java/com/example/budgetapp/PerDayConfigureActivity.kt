package com.example.budgetapp

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

/** Chooses the profile that a newly placed per-day widget shows. */
class PerDayConfigureActivity : Activity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out or finishing early tells the host not to place the widget.
        setResult(RESULT_CANCELED)
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_per_day_configure)
        requireViewById<Button>(R.id.btn_chris).setOnClickListener { saveProfile("Sam") }
        requireViewById<Button>(R.id.btn_nadia).setOnClickListener { saveProfile("Robin") }
    }

    private fun saveProfile(profile: String) {
        // The provider reads the same preferences file and key.
        getSharedPreferences("PerDayWidget_$appWidgetId", Context.MODE_PRIVATE).edit().putString("profile", profile).apply()
        PerDayWidgetProvider.updateAppWidget(this, AppWidgetManager.getInstance(this), appWidgetId)

        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
