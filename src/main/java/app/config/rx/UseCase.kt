package app.config.rx

import io.reactivex.Single

/** Loads one value for a presenter. */
interface UseCase<T> {
    fun execute(): Single<T>
}
