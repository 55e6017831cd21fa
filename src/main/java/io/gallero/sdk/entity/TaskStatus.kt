/*
 * Maps task states to integer ids for storage. fromDatabaseId treats any unmatched id, such as 9
 * or -1, as NOT_SCHEDULED.
 */
package io.gallero.sdk.entity

enum class TaskStatus(val databaseId: Int) {
    NOT_SCHEDULED(0), DONE(1), RUNNING(2), PENDING(3), PENDING_FORCED(4), PENDING_ON_CHARGER(5);

    companion object {
        @JvmStatic
        fun fromDatabaseId(id: Int): TaskStatus {
            return TaskStatus.values().firstOrNull { it.databaseId == id } ?: NOT_SCHEDULED
        }
    }
}
