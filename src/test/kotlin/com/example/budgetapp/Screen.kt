package com.example.budgetapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import com.example.budgetapp.ui.BudgetViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Lets the main looper run through a few frames, so that Compose draws what its state holds. */
fun runFrames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

/** The texts that the activity's Compose content shows, in order. */
fun screenTexts(activity: Activity): List<String> {
    runFrames()
    fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    val root = composeRoot(activity.window.decorView) ?: return emptyList()
    return texts(root.semanticsOwner.unmergedRootSemanticsNode)
}

/** Starts MainActivity and gives the BudgetViewModel that it creates. */
fun startApp(): BudgetViewModel {
    // Each Robolectric test has a new Application, but AndroidViewModelFactory keeps the first one
    // in a static: forget it, so that the view model gets this test's Application, as in a process.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[BudgetViewModel::class.java]
}
