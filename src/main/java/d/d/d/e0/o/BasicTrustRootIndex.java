package d.d.d.e0.o;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Issuers are looked up by subject. Several certificates may share one subject and are tried in
 * the order they were passed in.
 */
public final class BasicTrustRootIndex implements TrustRootIndex {
    private final Map<X500Principal, List<X509Certificate>> subjectToCaCerts = new LinkedHashMap<>();

    /**
     * Index all issuer certificates by their subject
     */
    public BasicTrustRootIndex(X509Certificate... issuerCerts) {
        for (X509Certificate cert : issuerCerts) {
            X500Principal subjectX500Principal = cert.getSubjectX500Principal();
            List<X509Certificate> certificates = subjectToCaCerts.get(subjectX500Principal);
            if (certificates == null) {
                certificates = new ArrayList<>(1);
                subjectToCaCerts.put(subjectX500Principal, certificates);
            }
            certificates.add(cert);
        }
    }

    /**
     * Returns the first certificate with the cert's issuer as subject whose key verifies the
     * cert's signature. Returns null when none does, and any verification exception moves on to
     * the next candidate.
     */
    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        List<X509Certificate> issuerCertificates = subjectToCaCerts.get(issuerX500Principal);

        // If there is no issuer principal matching the cert issuer, return
        if (issuerCertificates == null) {
            return null;
        }

        // Return the first candidate whose public key verifies the signature of the cert.
        for (X509Certificate candidate : issuerCertificates) {
            PublicKey issuerPublicKey = candidate.getPublicKey();
            try {
                cert.verify(issuerPublicKey);
                return candidate;
            } catch (Exception ignored) {/*next or fail at the end*/}
        }
        return null;
    }
}
