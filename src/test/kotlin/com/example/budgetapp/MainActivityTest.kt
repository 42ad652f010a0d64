/*
 * Robolectric tests of MainActivity and of MainScreen. A plain launch shows the default
 * repository's names as greetings and leaves a signed-in user. The widget extras reach
 * BudgetViewModel both when the activity is created and, through onNewIntent, when it is already
 * open. A repository whose flow throws puts the error message on screen. screenTexts collects the
 * texts that the activity shows.
 */
package com.example.budgetapp

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.example.budgetapp.data.DataRepository
import com.example.budgetapp.ui.BudgetViewModel
import com.example.budgetapp.ui.main.MainScreen
import com.example.budgetapp.ui.main.MainScreenViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheGreetingsAndSignsIn() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent has no widget extras, so the view model receives nulls.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        assertEquals(listOf("Hello Android!", "Hello CMP!", "Hello window:adaptive-navigation!"), screenTexts(activity))
        // Starting the activity creates the view model, which signs in.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun widgetTapHandsItsExtrasToTheViewModel() {
        val tap = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("WIDGET_ACTION", "INPUT").putExtra("WIDGET_CATEGORY", "Gas")
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        // ViewModelProvider on the same activity returns the instance the activity created through
        // viewModels().
        val viewModel = ViewModelProvider(controller.get())[BudgetViewModel::class.java]
        assertEquals("INPUT" to "Gas", viewModel.widgetAction.value to viewModel.widgetCategory.value)

        // A second tap reaches the open activity.
        controller.newIntent(Intent(tap).putExtra("WIDGET_ACTION", "CALENDAR").putExtra("WIDGET_CATEGORY", "Robin"))
        assertEquals("CALENDAR" to "Robin", viewModel.widgetAction.value to viewModel.widgetCategory.value)

        // Clearing resets both the action and the category to null.
        viewModel.clearWidgetIntent()
        assertNull(viewModel.widgetAction.value)
        assertNull(viewModel.widgetCategory.value)
    }

    @Test
    fun mainScreenShowsTheDataFlowsError() {
        val failing = object : DataRepository {
            // The flow throws as soon as it is collected, so the view model's catch turns that
            // into Error.
            override val data = flow<List<String>> { throw IllegalStateException("offline") }
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A plain ComponentActivity hosts MainScreen with the failing view model passed in
        // directly.
        activity.setContent { MainScreen(onItemClick = {}, viewModel = MainScreenViewModel(failing)) }

        assertEquals(listOf("Error loading data: offline"), screenTexts(activity))
    }
}
