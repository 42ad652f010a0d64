// Stand-in for Cloud Firestore, which no registry here serves: a small in-memory replacement,
// one store per process, with only the members that the app calls. Writes and reads are done at
// once, so every Task it gives (play-services-tasks) is already complete; snapshot listeners get
// the current result when added and again after each write to their collection. Tests switch the
// network off (disableNetwork) to see the app meet a failed read.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    // Collection path ("a/b/c") to its documents, by id, in the order they were first written.
    private val collections = mutableMapOf<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = mutableMapOf<String, MutableList<() -> Unit>>()

    // With the network off, a read is served from what this device holds, so a document that it
    // does not hold cannot be read.
    @Volatile
    internal var networkEnabled = true
        private set

    fun disableNetwork(): Task<Void> = Tasks.forResult<Void>(null).also { networkEnabled = false }

    fun enableNetwork(): Task<Void> = Tasks.forResult<Void>(null).also { networkEnabled = true }

    /** A slash path and a collection/document chain name the same collection. */
    fun collection(path: String) = CollectionReference(this, path.trim('/'))

    internal fun read(path: String): List<DocumentSnapshot> = synchronized(this) {
        collections[path].orEmpty().map { (id, data) -> DocumentSnapshot(id, data) }
    }

    internal fun read(path: String, id: String) = synchronized(this) { DocumentSnapshot(id, collections[path]?.get(id)) }

    /** Replaces the document by what [change] makes of it (null deletes), then tells the listeners. */
    internal fun write(path: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        val toTell = synchronized(this) {
            val documents = collections.getOrPut(path) { LinkedHashMap() }
            try {
                val changed = change(documents[id])
                if (changed == null) documents.remove(id) else documents[id] = changed
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            listeners[path].orEmpty().toList()
        }
        toTell.forEach { it() }
        return Tasks.forResult(null)
    }

    internal fun listen(path: String, listener: () -> Unit) {
        synchronized(this) { listeners.getOrPut(path) { mutableListOf() } += listener }
        listener()
    }

    internal fun stopListening(path: String, listener: () -> Unit) = synchronized(this) {
        listeners[path]?.remove(listener)
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        internal fun newId() = UUID.randomUUID().toString().replace("-", "").take(20)
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }

        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereGreaterThan(field: String, value: Any) = where(field, value) { it > 0 }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where(field, value) { it >= 0 }

    fun whereLessThan(field: String, value: Any) = where(field, value) { it < 0 }

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, field to direction)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val tell = { listener.onEvent(run(), null) }
        firestore.listen(path, tell)
        return ListenerRegistration { firestore.stopListening(path, tell) }
    }

    // As the service does, a range filter matches only values of the filter value's type.
    private fun where(field: String, value: Any, test: (Int) -> Boolean) = Query(firestore, path, filters + { doc ->
        val stored = doc.get(field)
        typeRank(stored) == typeRank(value) && test(compareFieldValues(stored, value))
    }, order)

    private fun run(): QuerySnapshot {
        var documents = firestore.read(path).filter { doc -> filters.all { it(doc) } }
        order?.let { (field, direction) ->
            // Documents without the field are left out; values of different types sort by type.
            documents = documents.filter { it.data!!.containsKey(field) }
                .sortedWith { a, b -> compareFieldValues(a.get(field), b.get(field)) }
            if (direction == Direction.DESCENDING) documents = documents.reversed()
        }
        return QuerySnapshot(documents)
    }

    private fun typeRank(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp, is Date -> 3
        is String -> 4
        is List<*> -> 8
        is Map<*, *> -> 9
        else -> 10
    }

    private fun compareFieldValues(a: Any?, b: Any?): Int = when {
        typeRank(a) != typeRank(b) -> typeRank(a).compareTo(typeRank(b))
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is Timestamp || a is Date -> asTimestamp(a).compareTo(asTimestamp(b))
        a is String -> a.compareTo(b as String)
        a is Boolean -> a.compareTo(b as Boolean)
        else -> 0
    }
}

internal fun asTimestamp(value: Any?) = if (value is Date) Timestamp(value) else value as Timestamp

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(id: String) = DocumentReference(firestore, path, id)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val document = document(FirebaseFirestore.newId())
        document.set(data)
        return Tasks.forResult(document)
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val parent: String,
    val id: String
) {
    fun collection(name: String) = CollectionReference(firestore, "$parent/$id/$name")

    fun get(): Task<DocumentSnapshot> = firestore.read(parent, id).let { snapshot ->
        if (snapshot.data == null && !firestore.networkEnabled) {
            Tasks.forException(FirebaseFirestoreException("UNAVAILABLE: offline, and $parent/$id is not held here"))
        } else {
            Tasks.forResult(snapshot)
        }
    }

    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(parent, id) { data.toMap() }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> = firestore.write(parent, id) { old ->
        old ?: throw FirebaseFirestoreException("NOT_FOUND: no document to update: $parent/$id")
        old + (listOf(field, value) + moreFieldsAndValues).chunked(2).associate { (name, newValue) -> name as String to newValue }
    }

    fun delete(): Task<Void> = firestore.write(parent, id) { null }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as? String

    fun getTimestamp(field: String) = get(field)?.takeIf { it is Timestamp || it is Date }?.let(::asTimestamp)

    /**
     * Builds [valueType] with its no-argument constructor and sets each stored field through its
     * setter; null when the document is missing or a field does not fit.
     */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { fields ->
        try {
            valueType.getDeclaredConstructor().newInstance().also { target ->
                for ((name, value) in fields) {
                    val setter = valueType.methods.firstOrNull {
                        it.name == "set" + name.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == 1
                    } ?: continue
                    val type = setter.parameterTypes[0]
                    setter.invoke(target, when {
                        value is Number && (type == Double::class.java || type == java.lang.Double::class.java) -> value.toDouble()
                        value is Number && (type == Long::class.java || type == java.lang.Long::class.java) -> value.toLong()
                        value is Date && type == Timestamp::class.java -> Timestamp(value)
                        else -> value
                    })
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
