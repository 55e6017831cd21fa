// Stand-in for the payment SDK's session (n.a.a.a.a.m.l_2 of net.melviren.android.health, no registry serves the
// SDK): an access token with the moment it expires. d() tells whether it has expired.
package n.a.a.a.a.m;

import java.util.Date;

public class l_2 {

    private final String token;
    private final Date expiresAt;

    public l_2(String token, Date expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    /** Whether the session has expired (its expiry is not after now). */
    public boolean d() {
        return !expiresAt.after(new Date());
    }
}
