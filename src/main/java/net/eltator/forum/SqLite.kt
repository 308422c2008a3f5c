package net.eltator.forum

import android.content.Context

// Access property for Context
    val Context.database: MyDatabaseOpenHelper
            get() = MyDatabaseOpenHelper.getInstance(applicationContext)
