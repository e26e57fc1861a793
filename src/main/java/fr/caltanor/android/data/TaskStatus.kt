/*
 * Lists the six states that a Task's status field can take.
 */
package fr.caltanor.android.data

enum class TaskStatus {
    TODO,
    IN_PROGRESS,
    REVIEW,
    DONE,
    FAILED,
    CANCELLED,
}
