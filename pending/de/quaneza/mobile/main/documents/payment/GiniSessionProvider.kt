package de.quaneza.mobile.main.documents.payment

import c.j_2
import c.k_2
import de.quaneza.mobile.data.documents.payment.GiniToken
import de.quaneza.mobile.data.documents.payment.GiniTokenProvider
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.di.ServiceLocator2
import n.a.a.a.a.m.l_2
import n.a.a.a.a.m.m_2
import java.util.Calendar

/**
 * Callers arriving while a fetch is running share that pending task instead of starting another
 * fetch.
 */
internal class GiniSessionProvider : m_2 {
    private var session: l_2? = null
    private var sessionTask: j_2<l_2>? = null

    private fun fetchSession(): l_2 {
        val profileRepository = ServiceLocator2.getProfileInteractor()
        val profileSource = InteractorProfileSource(profileRepository)
        val interactor = ServiceLocator2.getPaymentInteractor()
        // blockingGet holds the calling thread until the token arrives and rethrows any error from
        // getToken.
        return GiniTokenProvider(profileSource, interactor)
            .getToken().map { it.toSession() }.blockingGet()
    }

    private fun GiniToken.toSession(): l_2 {
        // Expiry is now plus ttl seconds; a ttl of 3600 gives an expiry one hour from now.
        val expiresAt = Calendar.getInstance()
        expiresAt.add(Calendar.SECOND, ttl)
        return l_2(token, expiresAt.time)
    }

    /**
     * Every branch clears sessionTask first, so the next call to a() can start a fresh fetch.
     */
    private fun onSessionTaskComplete(completionSource: k_2<l_2>, task: j_2<l_2>): Any? {
        // A faulted task or one without a result forwards its error.
        if (task.J() || task.F() == null) {
            setSessionTask(null)
            completionSource.c(task.E())
        } else {
            // Otherwise the new session is stored and passed on, unless the task was cancelled.
            if (!task.H()) {
                setSessionTask(null)
                val result = task.F()
                setSession(result)
                completionSource.d(result)
            } else {
                setSessionTask(null)
                completionSource.b()
            }
        }

        return null
    }

    @Synchronized
    private fun setSessionTask(task: j_2<l_2>?) {
        sessionTask = task
    }

    @Synchronized
    private fun setSession(session: l_2?) {
        this.session = session
    }

    override fun a(): j_2<l_2> {
        val completionSource = k_2<l_2>()
        synchronized(this) {
            val sessionTask: j_2<l_2>? = sessionTask
            val session: l_2? = session
            // A stored session is returned directly while d() is false on it.
            if (session != null && !session.d()) {
                return j_2.D(session)
            }
            if (sessionTask != null) {
                return sessionTask
            }
            // Set inside the lock so a concurrent call sees the pending task and does not fetch a
            // second time.
            this.sessionTask = completionSource.a()
        }

        j_2.g {
            this.fetchSession()
        }.q { task ->
            onSessionTaskComplete(completionSource, task)
        }
        return completionSource.a()
    }
}
