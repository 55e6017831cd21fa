package de.quaneza.data.common

import io.reactivex.Completable
import io.reactivex.Observable

/** The recommendations as they change. */
class GetRecommendationsUseCase(private val repository: RecommendationRepository) {
    fun execute(): Observable<List<Recommendation>> = repository.recommendations
}

/** Marks a recommendation as confirmed. */
class CheckRecommendationUseCase(private val repository: RecommendationRepository) {
    fun execute(recommendation: Recommendation): Completable =
        Completable.fromAction { repository.setApproved(recommendation, true) }
}

/** Takes the confirmation of a recommendation back. */
class UncheckRecommendationUseCase(private val repository: RecommendationRepository) {
    fun execute(recommendation: Recommendation): Completable =
        Completable.fromAction { repository.setApproved(recommendation, false) }
}
