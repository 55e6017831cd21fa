/*
 * Stores interaction counters and times in a SharedPreferencesStore opened under DATABASE_NAME.
 * Int keys go through the base class's ByResource helpers, and string keys go through putInt and
 * getIntValue.
 */
package de.quaneza.mobile.interactions

import android.content.Context
import de.quaneza.mobile.data.util.SharedPreferencesStore

class InteractionsStore(context: Context) : SharedPreferencesStore(context, DATABASE_NAME) {

    fun putTime(key: Int, time: Long) {
        putLongByResource(key, time)
    }

    /**
     * putTotal, putCount and putTally all write the same int entry for a key, and getCount and
     * getStoredCount both read it back. They differ only in name.
     */
    fun putTotal(key: Int, count: Int) {
        putIntByResource(key, count)
    }

    fun putCount(key: Int, count: Int) {
        putIntByResource(key, count)
    }

    fun putCountByKey(id: String, count: Int) {
        putInt(id, count)
    }

    fun getLong(key: Int, defaultValue: Long): Long {
        return getLongByResource(key, defaultValue)
    }

    fun getCount(key: Int, defaultValue: Int = 0): Int {
        return getIntByResource(key, defaultValue)
    }

    fun getStoredCount(key: Int, defaultValue: Int): Int {
        return getIntByResource(key, defaultValue)
    }

    fun getCountByKey(id: String, defaultValue: Int = 0): Int {
        return getIntValue(id, defaultValue)
    }

    fun putTally(key: Int, count: Int) {
        putIntByResource(key, count)
    }

    companion object {
        const val DATABASE_NAME = "interactions_store"
    }
}
