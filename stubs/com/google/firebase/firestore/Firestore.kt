// Stand-in for Firebase Firestore (a server): a small working replacement kept in memory, loaded at first
// use from the JSON file named by the system property `firestore.seed` ({"collection": {"docId": {fields}}}).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.File
import java.lang.reflect.Modifier

internal typealias Fields = MutableMap<String, Any?>
internal typealias Db = MutableMap<String, MutableMap<String, Fields>>

class FirebaseFirestore private constructor() {
    private var collections: Db? = null

    fun collection(path: String) = CollectionReference(this, path)

    @Synchronized
    internal fun <T> access(work: (Db) -> T): T = work(collections ?: load().also { collections = it })

    private fun load(): Db {
        val db: Db = LinkedHashMap()
        val seed = System.getProperty("firestore.seed")?.takeIf { it.isNotEmpty() } ?: return db
        val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
        val json = File(seed).reader(Charsets.UTF_8).use { gson.fromJson(it, Any::class.java) } as? Map<*, *>
        json?.forEach { (name, docs) ->
            db[name.toString()] = (docs as Map<*, *>).entries.associateTo(LinkedHashMap<String, Fields>()) { (id, fields) ->
                id.toString() to fieldsOf(fields as Map<*, *>)
            }
        }
        return db
    }

    companion object {
        internal val instance = FirebaseFirestore()

        /** For tests: drops every document; the seed is loaded again on next use. */
        @JvmStatic
        fun reset() = synchronized(instance) { instance.collections = null }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, path, id)

    /** All documents of the collection, ordered by id as Firestore does. */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.access { data ->
        QuerySnapshot(data[path].orEmpty().toSortedMap().map { (id, fields) -> DocumentSnapshot(id, fieldsOf(fields)) })
    })
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore, private val collection: String, private val id: String,
) {
    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(db.access { DocumentSnapshot(id, it[collection]?.get(id)?.let(::fieldsOf)) })

    /** Replaces the document with [data]: a Map, or an object whose getters are read. */
    fun set(data: Any): Task<Void> {
        val fields = fieldsOf(data)
        db.access { it.getOrPut(collection) { LinkedHashMap() }[id] = fields }
        return Tasks.forResult<Void>(null)
    }

    /** Sets one field; fails when the document does not exist, as Firestore does. */
    fun update(field: String, value: Any?): Task<Void> = db.access {
        val doc = it[collection]?.get(id)
            ?: return@access Tasks.forException<Void>(IllegalStateException("NOT_FOUND: No document to update: $collection/$id"))
        doc[field] = copyValue(value)
        Tasks.forResult<Void>(null)
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class DocumentSnapshot internal constructor(val id: String, private val fields: Fields?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { fieldsOf(it) as Map<String, Any> }

    fun exists(): Boolean = fields != null

    /**
     * Makes an instance through the no-argument constructor (even a private one: for a Kotlin `object`
     * the setters then fill the singleton) and calls the matching setter of each field; others are ignored.
     */
    fun <T> toObject(type: Class<T>): T? {
        val fields = fields ?: return null
        val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for ((name, value) in fields) {
            val setterName = "set" + name.replaceFirstChar { it.uppercaseChar() }
            val setter = type.methods.firstOrNull { m ->
                m.name == setterName && m.parameterCount == 1 && !Modifier.isStatic(m.modifiers)
            } ?: continue
            val param = setter.parameterTypes[0]
            if (value == null) {
                if (!param.isPrimitive) setter.invoke(obj, null)
                continue
            }
            setter.invoke(obj, convert(copyValue(value)!!, param.kotlin.javaObjectType, name, type))
        }
        return obj
    }

    private fun convert(v: Any, target: Class<*>, name: String, owner: Class<*>): Any = when {
        target.isInstance(v) -> v
        v is Number && target == Int::class.javaObjectType -> v.toInt()
        v is Number && target == Long::class.javaObjectType -> v.toLong()
        v is Number && target == Double::class.javaObjectType -> v.toDouble()
        v is Number && target == Float::class.javaObjectType -> v.toFloat()
        v is Number && target == Short::class.javaObjectType -> v.toShort()
        v is Number && target == Byte::class.javaObjectType -> v.toByte()
        else -> throw IllegalArgumentException(
            "Could not put field '$name' (${v.javaClass.name}) into ${owner.name} (${target.name})"
        )
    }
}

class Blob private constructor(private val bytes: ByteArray) {
    fun toBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?) = other is Blob && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf())
    }
}

/** Deep copy of a stored value; whole numbers are kept as Long and decimals as Double, as Firestore does. */
private fun copyValue(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k.toString() to copyValue(x) }
    is Collection<*> -> v.mapTo(ArrayList()) { copyValue(it) }
    is Array<*> -> v.mapTo(ArrayList()) { copyValue(it) }
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    else -> v
}

/** The fields of a document: a copy of a Map, or what the object's getters (getX()/isX()) return. */
@Suppress("UNCHECKED_CAST")
private fun fieldsOf(obj: Any): Fields {
    if (obj is Map<*, *>) return copyValue(obj) as Fields
    val fields: Fields = LinkedHashMap()
    for (m in obj.javaClass.methods.sortedBy { it.name }) {
        if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers) || m.name == "getClass") continue
        val prefix = when {
            m.name.startsWith("get") -> "get"
            m.name.startsWith("is") && m.returnType == Boolean::class.javaPrimitiveType -> "is"
            else -> continue
        }
        if (m.name.length == prefix.length || !m.name[prefix.length].isUpperCase()) continue
        fields[m.name.substring(prefix.length).replaceFirstChar { it.lowercaseChar() }] = copyValue(m.invoke(obj))
    }
    return fields
}
