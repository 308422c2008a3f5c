/*
 * Opens the same "MyDatabase" file at version 1 through its own helper and keeps one writable
 * handle. insert, delete and update work only on the settings table. create_table, queryAll, query
 * and executequery run fixed or caller-supplied SQL against other tables. The database is opened
 * in init, so building a manager already opens the file.
 */
package net.eltator.forum

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MyDbManager(context: Context) {
    private val dbName = "MyDatabase"
    private val dbTable = "settings"
    private val colId = "id"
    private val colTitle = "name"
    private val colContent = "value"
    private val colDescription = "description"
    private val dbVersion = 1
    private var db: SQLiteDatabase? = null

    init {
        val dbHelper =
            DatabaseHelper(
                context
            )
        // Getting writableDatabase opens or creates the file and runs the helper's onCreate or
        // onUpgrade when needed.
        db = dbHelper.writableDatabase
    }

    fun create_table() {
        executequery("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY, name TEXT, url TEXT, icon TEXT, favname TEXT)");
        // The column group is in backticks because GROUP is an SQL keyword.
        executequery("CREATE TABLE IF NOT EXISTS channels (id INTEGER PRIMARY KEY, name TEXT, url TEXT, icon TEXT, `group` TEXT, language TEXT, country TEXT)");
    }


    fun insert(values: ContentValues): Long {
        // Returns the new row id, or -1 when SQLite rejects the insert.
        val ID = db!!.insert(dbTable,  "", values)

        return ID


    }


    /**
     * The caller owns the returned cursor and must close it.
     */
    fun queryAll(): Cursor {
        val temp = "select * from favorites";
        val cursor = db!!.rawQuery(temp, null);
        return cursor;
    }


    fun executequery(q: String) {
        db!!.execSQL(q);

    }

    fun query(q: String): Cursor {
        println("Sql__: " + q)
        val cursor = db!!.rawQuery(q, null);
        return cursor;
    }

    /**
     * Placeholders written as ? in selection are filled in order from selectionArgs; returns the
     * number of rows removed.
     */
    fun delete(selection: String, selectionArgs: Array<String>): Int {
        val count = db!!.delete(dbTable, selection, selectionArgs)
        return count
    }


    /**
     * Returns the number of rows changed; zero means no row matched the selection.
     */
    fun update(values: ContentValues, selection: String, selectionargs: Array<String>): Int {
        val count = db!!.update(dbTable, values, selection, selectionargs)
        return count
    }

    inner class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(
            context,
            dbName,
            null,
            dbVersion
        ) {
        var context: Context? = context

        override fun onCreate(db: SQLiteDatabase?) {
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            // Drops only the settings table on a version rise; favorites and channels are left as
            // they are.
            db!!.execSQL("Drop table IF EXISTS $dbTable")
        }
    }
}
