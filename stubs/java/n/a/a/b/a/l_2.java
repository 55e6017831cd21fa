// Stand-in for the payment SDK's API builder (n.a.a.b.a.l_2 of net.melviren.android.health, no registry serves the
// SDK): takes the app's context (not needed here) and its session manager; a() builds the API that GiniHealth is
// made with. In this stand-in the built API is the builder's configuration itself: every call of GiniHealth that
// would reach the payment server asks the session manager for a session first.
package n.a.a.b.a;

import android.content.Context;

import n.a.a.a.a.m.m_2;

public class l_2 {

    private final m_2 sessionManager;

    public l_2(Context context, m_2 sessionManager) {
        this.sessionManager = sessionManager;
    }

    /** Builds the API. */
    public l_2 a() {
        return this;
    }

    public m_2 getSessionManager() {
        return sessionManager;
    }
}
