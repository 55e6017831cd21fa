package d.d.d.e0.o;

import java.security.cert.X509Certificate;

/**
 * Maps a certificate to another certificate. e_2 returns null when no match exists.
 */
public interface f_2 {
    X509Certificate a(X509Certificate cert);
}
