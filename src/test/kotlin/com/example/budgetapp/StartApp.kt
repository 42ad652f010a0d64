package com.example.budgetapp

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.example.budgetapp.ui.BudgetViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=StartApp):
 * starts the app under Robolectric as the launcher does, or as a widget tap does when
 * -DWIDGET_ACTION and -DWIDGET_CATEGORY are given, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("WIDGET_ACTION")?.let { action ->
            intent.putExtra("WIDGET_ACTION", action).putExtra("WIDGET_CATEGORY", System.getProperty("WIDGET_CATEGORY"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java), intent).setup().get()

        println("Started ${activity.javaClass.name}; the screen shows:")
        screenTexts(activity).forEach { println("  $it") }
        val viewModel = ViewModelProvider(activity)[BudgetViewModel::class.java]
        println("BudgetViewModel: widgetAction=${viewModel.widgetAction.value}, widgetCategory=${viewModel.widgetCategory.value}")
    }
}
