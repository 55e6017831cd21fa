/*
 * Helpers for working with an android Cursor: closing one without letting exceptions escape,
 * checking whether it has rows, and handing out a shared EmptyCursor. That cursor reports zero
 * rows and zero columns and keeps no state. Every move method returns false, getters return zero,
 * null or empty values, and close and observer registration do nothing.
 */
package app.device

import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import app.device.logging.LoggerFactory

object CursorUtils {

  /**
   * Closes given Cursor. Occurred exceptions will be logged.
   *
   * @param cursor Cursor or null.
   */
  @JvmStatic
  fun closeQuietly(cursor: Cursor?) {
    try {
      // Skips null and already closed cursors; for EmptyCursor isClosed is always false, so close
      // is called but has no effect.
      if (cursor != null && !cursor.isClosed) {
        cursor.close()
      }
    } catch (e: Exception) {
      // Any exception from isClosed or close is logged and swallowed here, so it never reaches the
      // caller.
      LoggerFactory.getLogger().logException(e)
    }
  }

  /**
   * Returns an [EmptyCursor].
   *
   * @return EmptyCursor instance.
   */
  @JvmStatic
  fun empty(): Cursor {
    return EmptyCursor.empty
  }

  /**
   * @param cursor cursor.
   * @return true if cursor is not null and its number of rows is more than 0.
   */
  @JvmStatic
  fun isNotEmpty(cursor: Cursor?): Boolean {
    // A null cursor counts as empty, so a false result does not mean a cursor exists.
    return cursor != null && cursor.count > 0
  }

  /**
   * Cursor that is always empty.
   */
  class EmptyCursor private constructor() : Cursor {

    override fun getCount(): Int {
      return 0
    }

    /**
     * Reports position 0 while every move method returns false, so a loop driven by moveToNext
     * never enters its body.
     */
    override fun getPosition(): Int {
      return 0
    }

    override fun move(offset: Int): Boolean {
      return false
    }

    override fun moveToPosition(position: Int): Boolean {
      return false
    }

    override fun moveToFirst(): Boolean {
      return false
    }

    override fun moveToLast(): Boolean {
      return false
    }

    override fun moveToNext(): Boolean {
      return false
    }

    override fun moveToPrevious(): Boolean {
      return false
    }

    override fun isFirst(): Boolean {
      return false
    }

    override fun isLast(): Boolean {
      return false
    }

    override fun isBeforeFirst(): Boolean {
      return false
    }

    override fun isAfterLast(): Boolean {
      return false
    }

    /**
     * Returns 0 for any name, whereas getColumnIndexOrThrow below throws because there are no
     * columns.
     */
    override fun getColumnIndex(columnName: String): Int {
      return 0
    }

    override fun getColumnIndexOrThrow(columnName: String): Int {
      throw IllegalArgumentException("EmptyCursor doesn't have any columns")
    }

    override fun getColumnName(columnIndex: Int): String? {
      return null
    }

    override fun getColumnNames(): Array<String> {
      return arrayOf()
    }

    override fun getColumnCount(): Int {
      return 0
    }

    override fun getBlob(columnIndex: Int): ByteArray {
      return ByteArray(0)
    }

    override fun getString(columnIndex: Int): String? {
      return null
    }

    override fun copyStringToBuffer(columnIndex: Int, charArrayBuffer: CharArrayBuffer) {

    }

    override fun getShort(columnIndex: Int): Short {
      return 0
    }

    override fun getInt(columnIndex: Int): Int {
      return 0
    }

    override fun getLong(columnIndex: Int): Long {
      return 0
    }

    override fun getFloat(columnIndex: Int): Float {
      return 0f
    }

    override fun getDouble(columnIndex: Int): Double {
      return 0.0
    }

    override fun getType(columnIndex: Int): Int {
      return 0
    }

    override fun isNull(columnIndex: Int): Boolean {
      return false
    }

    override fun deactivate() {

    }

    override fun requery(): Boolean {
      return false
    }

    /**
     * close does nothing and isClosed stays false, so the shared instance can be closed any number
     * of times and handed out again.
     */
    override fun close() {

    }

    override fun isClosed(): Boolean {
      return false
    }

    override fun registerContentObserver(contentObserver: ContentObserver) {

    }

    override fun unregisterContentObserver(contentObserver: ContentObserver) {

    }

    override fun registerDataSetObserver(dataSetObserver: DataSetObserver) {

    }

    override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver) {

    }

    override fun setNotificationUri(contentResolver: ContentResolver, uri: Uri) {

    }

    override fun getNotificationUri(): Uri? {
      return null
    }

    override fun getWantsAllOnMoveCalls(): Boolean {
      return false
    }


    override fun getExtras(): Bundle? {
      return null
    }

    override fun respond(bundle: Bundle): Bundle? {
      return null
    }

    override fun setExtras(extras: Bundle) {

    }

    /**
     * Holds the single instance, which empty exposes typed as EmptyCursor.
     */
    companion object {

      private val EMPTY = EmptyCursor()

      /**
       * @return Singleton instance for using with all empty cursors.
       */
      val empty: EmptyCursor
        get() = EMPTY
    }
  }
}
