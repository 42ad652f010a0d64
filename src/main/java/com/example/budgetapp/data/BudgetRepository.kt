/*
 * Stores shared expenses and per-category budgets in two Firestore collections under a path built
 * from APP_ID, with offline persistence turned on when the repository is created. Expenses and
 * budgets are streamed as Flows backed by snapshot listeners, which stay registered until the
 * collector cancels. Writes are suspend calls that await the Firestore task, so their failures
 * reach the caller. Anonymous sign-in happens only when no user is signed in, and a failure there
 * is logged instead of thrown.
 */
package com.example.budgetapp.data

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.Date

class BudgetRepository {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val expensesRef = db.collection("artifacts/$APP_ID/public/data/expenses")
    private val budgetsRef = db.collection("artifacts/$APP_ID/public/data/budgets")

    /**
     * Settings have to be applied before the Firestore instance performs any read or write,
     * because Firestore rejects settings changes after that point.
     */
    init {
        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
        db.firestoreSettings = settings
    }

    suspend fun signInAnonymously() {
        if (auth.currentUser == null) {
            try {
                auth.signInAnonymously().await()
            } catch (e: Exception) {
                Log.e("BudgetRepository", "Auth failed", e)
            }
        }
    }

    fun getExpenses(): Flow<List<Expense>> = callbackFlow {
        val subscription = expensesRef.orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Closing with the error ends the flow with that exception, and the awaitClose
                    // block still removes the listener.
                    close(error)
                    return@addSnapshotListener
                }

                val expenses = snapshot?.documents?.map { doc ->
                    val data = doc.data
                    var ts = doc.getTimestamp("timestamp")
                    // Fall back to a raw map holding seconds and nanoseconds
                    if (ts == null && data != null) {
                        val tsMap = data["timestamp"] as? Map<*, *>
                        if (tsMap != null) {
                            // For example, {seconds=100, nanoseconds=5} becomes Timestamp(100, 5).
                            // If seconds is missing or 0, ts stays null.
                            val seconds = (tsMap["seconds"] as? Number)?.toLong() ?: 0L
                            val nanos = (tsMap["nanoseconds"] as? Number)?.toInt() ?: 0
                            if (seconds > 0) ts = Timestamp(seconds, nanos)
                        }
                    }
                    // Missing or mistyped fields fall back to an empty string or 0.0, so the
                    // document is still listed rather than skipped.
                    Expense(
                        id = doc.id,
                        category = data?.get("category") as? String ?: "",
                        amount = (data?.get("amount") as? Number)?.toDouble() ?: 0.0,
                        description = data?.get("description") as? String ?: "",
                        timestamp = ts
                    )
                } ?: emptyList()

                // trySend is used because it does not suspend, and this listener runs as a plain
                // callback.
                trySend(expenses)
            }

        awaitClose { subscription.remove() }
    }

    suspend fun isDuplicateExpense(title: String, amount: Double): Boolean {
        return try {
            val calendar = Calendar.getInstance()
            // The window is the 24 hours before now. A check at 10:00 only looks at expenses whose
            // stored timestamp is after 10:00 on the previous day.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val oneDayAgo = calendar.time
            val snapshot = expensesRef
                .whereGreaterThan("timestamp", Timestamp(oneDayAgo))
                .get()
                .await()
            // The title is compared with the stored description, and amounts must be exactly equal
            // Doubles. Documents that fail object conversion are left out of the check.
            snapshot.documents.mapNotNull { it.toObject(Expense::class.java) }
                .any { it.description == title && it.amount == amount }
        } catch (e: Exception) {
            Log.e("BudgetRepository", "Error checking duplicate", e)
            // Any query or conversion error is reported as "not a duplicate".
            false
        }
    }

    fun getBudgets(): Flow<Map<String, Map<String, Double>>> = callbackFlow {
        val subscription = budgetsRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                close(error)
                return@addSnapshotListener
            }
            // A null snapshot with no error sends nothing.
            if (snapshot != null) {
                val map = mutableMapOf<String, Map<String, Double>>()
                for (doc in snapshot.documents) {
                    val budgetDoc = doc.toObject(BudgetDoc::class.java)
                    if (budgetDoc != null) {
                        // Keys are the document ids written by saveBudgets. Documents that fail
                        // conversion are left out of the map.
                        map[doc.id] = budgetDoc.budgets
                    }
                }
                trySend(map)
            }
        }
        awaitClose { subscription.remove() }
    }

    suspend fun addExpense(category: String, amount: Double, description: String, date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Store the expense at midday of the chosen date
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        // Only hour and minute are reset, so seconds and milliseconds keep their values from the
        // given date. For example, 23:45:30 becomes 12:00:30.
        calendar.set(Calendar.MINUTE, 0)

        val expenseData = hashMapOf(
            "category" to category,
            "amount" to amount,
            "description" to description,
            "timestamp" to Timestamp(calendar.time)
        )
        expensesRef.add(expenseData).await()
    }

    suspend fun deleteExpense(id: String) {
        // Firestore treats deleting an id that does not exist as success.
        expensesRef.document(id).delete().await()
    }

    suspend fun updateExpense(id: String, amount: Double, description: String, category: String, timestamp: Timestamp) {
        // Firestore's update fails if the document does not exist, so this cannot create a new
        // expense.
        expensesRef.document(id).update(
            "amount", amount,
            "description", description,
            "category", category,
            "timestamp", timestamp
        ).await()
    }

    suspend fun saveBudgets(year: Int, month: Int, monthlyBudgets: Map<String, Double>, yearlyBudgets: Map<String, Double>) {
        // The month is not zero-padded, so month 3 gives the id "shared-<year>-3".
        val monthId = "shared-$year-$month"
        val yearId = "yearly-shared-$year"
        // set replaces the whole document, which drops any category missing from the map. The two
        // writes are separate, so the monthly budgets stay saved if the yearly write fails.
        budgetsRef.document(monthId).set(hashMapOf("budgets" to monthlyBudgets)).await()
        budgetsRef.document(yearId).set(hashMapOf("budgets" to yearlyBudgets)).await()
    }

    companion object {
        /** The app's folder under "artifacts": the app and its widgets read and write there. */
        const val APP_ID = "YOUR_APP_ID"
    }
}
