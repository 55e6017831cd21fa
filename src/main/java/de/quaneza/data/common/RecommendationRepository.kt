/*
 * A BehaviorSubject seeded with an empty list holds the state, so recommendations replays the
 * latest list to each subscriber and the !! reads of its value hold. Every change pushes a whole
 * new list.
 */
package de.quaneza.data.common

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the current recommendations and which of them the user confirmed; a new classification
 * keeps the confirmation of a recommendation of the same type.
 */
class RecommendationRepository {
    private val subject = BehaviorSubject.createDefault<List<Recommendation>>(emptyList())

    val recommendations: Observable<List<Recommendation>>
        get() = subject

    fun setRecommendations(recommendations: List<Recommendation>) {
        // Approval carries over by type only: a new recommendation whose type was approved arrives
        // approved, and approvals of types missing from the new list are lost.
        val approved = subject.value!!.filter { it.approved }.map { it.type }
        subject.onNext(recommendations.map { if (it.type in approved) it.copy(approved = true) else it })
    }

    fun setApproved(recommendation: Recommendation, approved: Boolean) {
        subject.onNext(subject.value!!.map { if (it.type == recommendation.type) it.copy(approved = approved) else it })
    }

    fun release() {
        subject.onNext(emptyList())
    }

    fun saveState(outState: Bundle) {
        outState.putSerializable(STATE_KEY, ArrayList(subject.value!!))
    }

    fun restoreState(savedState: Bundle) {
        // A missing or mistyped entry leaves the current list as it is.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (savedState.getSerializable(STATE_KEY) as? ArrayList<Recommendation>)?.let { subject.onNext(it) }
    }

    private companion object {
        const val STATE_KEY = "RecommendationRepository_recommendations"
    }
}
