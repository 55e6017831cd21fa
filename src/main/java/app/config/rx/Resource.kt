package app.config.rx

/** The state of a load that a presenter reports to its view. */
enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}

/** A load's state with its data (on success) or its error. */
open class Resource<T>(val state: Status, val data: T?, val error: Throwable?)
