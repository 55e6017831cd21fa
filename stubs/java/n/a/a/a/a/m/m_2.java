// Stand-in for the payment SDK's session manager interface (n.a.a.a.a.m.m_2 of net.melviren.android.health, no
// registry serves the SDK): the app implements it to hand the SDK a session whenever the SDK needs one.
package n.a.a.a.a.m;

import bolts.Task;

public interface m_2 {

    /** The current session, fetched when there is none or it has expired. */
    Task<l_2> a();
}
