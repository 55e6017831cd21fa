/*
 * Supplies SDK sessions as bolts Tasks: it reuses the cached l_2 while its d() returns false and
 * shares a single in-flight fetch among concurrent callers. a() makes that choice under the object
 * lock. Otherwise it registers a completion source's task as pending and fetches a token on a
 * background thread. The token becomes an l_2 that expires ttl seconds from now.
 * onSessionTaskComplete clears the pending task in every branch, so a later call can start a new
 * fetch, and it stores the session only on success.
 */
package de.quaneza.mobile.main.documents.payment

import bolts.Task
import bolts.TaskCompletionSource
import de.quaneza.mobile.data.documents.payment.GiniToken
import de.quaneza.mobile.data.documents.payment.GiniTokenProvider
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.di.ServiceLocator2
import n.a.a.a.a.m.l_2
import n.a.a.a.a.m.m_2
import java.util.Calendar

internal class GiniSessionProvider : m_2 {
    private var session: l_2? = null
    private var sessionTask: Task<l_2>? = null

    private fun fetchSession(): l_2 {
        val profileRepository = ServiceLocator2.provideProfileInteractor()
        val profileSource = InteractorProfileSource(profileRepository)
        val interactor = ServiceLocator2.providePaymentInteractor()
        // blockingGet blocks the current thread until the token arrives, which is why a() runs
        // this through callInBackground.
        return GiniTokenProvider(profileSource, interactor)
            .getToken().map { it.toSession() }.blockingGet()
    }

    private fun GiniToken.toSession(): l_2 {
        val expiresAt = Calendar.getInstance()
        // The expiry is now plus ttl seconds; for example, ttl 3600 yields an expiry one hour
        // after the fetch.
        expiresAt.add(Calendar.SECOND, ttl)
        return l_2(token, expiresAt.time)
    }

    private fun onSessionTaskComplete(completionSource: TaskCompletionSource<l_2>, task: Task<l_2>): Any? {
        // A faulted task or one without a result forwards its error.
        if (task.isFaulted() || task.getResult() == null) {
            setSessionTask(null)
            completionSource.setError(task.getError())
        } else {
            // Otherwise the new session is stored and passed on, unless the task was cancelled.
            if (!task.isCancelled()) {
                setSessionTask(null)
                val result = task.getResult()
                setSession(result)
                completionSource.setResult(result)
            } else {
                setSessionTask(null)
                completionSource.setCancelled()
            }
        }

        // The continuation's own result is ignored; callers observe only completionSource's task.
        return null
    }

    @Synchronized
    private fun setSessionTask(task: Task<l_2>?) {
        sessionTask = task
    }

    @Synchronized
    private fun setSession(session: l_2?) {
        this.session = session
    }

    override fun a(): Task<l_2> {
        val completionSource = TaskCompletionSource<l_2>()
        synchronized(this) {
            val sessionTask: Task<l_2>? = sessionTask
            val session: l_2? = session
            if (session != null && !session.d()) {
                return Task.forResult(session)
            }
            if (sessionTask != null) {
                return sessionTask
            }
            // Setting this before releasing the lock makes concurrent callers receive the same
            // task instead of starting a second fetch.
            this.sessionTask = completionSource.getTask()
        }

        Task.callInBackground {
            this.fetchSession()
        }.continueWith { task ->
            onSessionTaskComplete(completionSource, task)
        }
        return completionSource.getTask()
    }
}
