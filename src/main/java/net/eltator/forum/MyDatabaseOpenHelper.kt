/*
 * Anko-managed SQLite helper for the "MyDatabase" file at schema version 1. On first creation it
 * sets up the tasks and settings tables. Callers share one lazily built instance through
 * getInstance.
 */
package net.eltator.forum

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class MyDatabaseOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The true flag adds IF NOT EXISTS, so running this again on an existing file does not
        // fail.
        db.createTable("tasks", true,
            "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "name" to TEXT,
            "description" to TEXT,
            "datetime" to INTEGER)
        db.createTable("settings", true,
            "id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "name" to TEXT,
            "value" to TEXT,
            "description" to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private var instance: MyDatabaseOpenHelper? = null

        /**
         * Synchronized, so concurrent first calls cannot build two helpers; the application
         * context keeps an Activity from being held by the singleton.
         */
        @Synchronized
        fun getInstance(ctx: Context): MyDatabaseOpenHelper {
            if (instance == null) {
                instance = MyDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }
}
