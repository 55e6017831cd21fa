package d.d.d.e0.o;

import java.security.cert.X509Certificate;

/**
 * Maps a certificate to another certificate. BasicTrustRootIndex returns null when no match exists.
 */
public interface TrustRootIndex {
    X509Certificate findByIssuerAndSignature(X509Certificate cert);
}
