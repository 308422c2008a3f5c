// Stand-in for Anko's SQLite helpers (not served by any registry here): only the calls this app
// makes, written from those calls, on the plain Android API.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(ctx, name, factory, version) {
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlType(val text: String) {
    operator fun plus(other: SqlType) = SqlType("$text ${other.text}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot`$tableName` (" + columns.joinToString { "`${it.first}` ${it.second.text}" } + ")")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val cv = ContentValues()
    for ((key, value) in values) cv.put(key, value?.toString())
    return insert(tableName, null, cv)
}

/** `{name}` placeholders in whereClause are bound, in their order, as SQL parameters. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val named = args.toMap()
    val bound = ArrayList<String>()
    val where = Regex("\\{(\\w+)\\}").replace(whereClause) { bound.add(named.getValue(it.groupValues[1]).toString()); "?" }
    return delete(tableName, where, bound.toTypedArray())
}
