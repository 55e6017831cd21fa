package d.d.d.e0.o;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Verifies a hostname against the subject alternative names or the CN of the peer's leaf certificate.
 */
public final class OkHostnameVerifier implements HostnameVerifier {

    // Subject alternative name types: 2 = DNS name, 7 = IP address
    private static final int ALT_DNS_NAME = 2;
    private static final int ALT_IPA_NAME = 7;
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();
    private static final Pattern VERIFY_AS_IP_ADDRESS = Pattern.compile(
            "([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private OkHostnameVerifier() {}

    /**
     * Returns the IP address names of the certificate followed by its DNS names.
     */
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        // IP address names come first and DNS names after, so callers see the addresses before the
        // host names.
        List<String> ipAddrs = getSubjectAltNames(certificate, ALT_IPA_NAME);
        List<String> dnsNames = getSubjectAltNames(certificate, ALT_DNS_NAME);
        List<String> altNames = new ArrayList<>(ipAddrs.size() + dnsNames.size());
        altNames.addAll(ipAddrs);
        altNames.addAll(dnsNames);
        return altNames;
    }

    /**
     * Returns the names of one type only, in certificate order. The result is empty when the
     * certificate has no alternative names or they cannot be parsed. The cast to String holds for
     * types 2 and 7, which are the only types requested here.
     */
    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            /*
                The type is the first item in list. The actual name is the second.
                Example:

                [
                    [ 2, SAN1 ],
                    [ 2, SAN2 ],
                ]
             */
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }

            for (List<?> subjectAltName : subjectAltNames) {
                // An entry needs both a type and a value to be usable; shorter or null entries are
                // skipped.
                if (subjectAltName == null || subjectAltName.size() < 2) {
                    continue;
                }

                Integer altNameType = (Integer) subjectAltName.get(0);
                if (altNameType == null || altNameType != type) {
                    continue;
                }

                // The value is read as a string.
                String altName = (String) subjectAltName.get(1);

                // Keep only names that are present
                if (altName != null) {
                    result.add(altName);
                }
            }
            return result;
        } catch (CertificateParsingException unused) {
            return Collections.emptyList();
        }
    }

    /**
     * @param hostname Hostname used to create this connection.
     * @param certificate Unaltered leaf of the server certificate.
     * @return true if hostname is a subjectAltName or CN in certificate
     */
    public boolean verify(String hostname, X509Certificate certificate) {
        // An IP literal is checked only against IP address names. It is never checked against DNS
        // names or the CN.
        return verifyAsIpAddress(hostname) ? verifyIpAddress(hostname, certificate) :
                verifyHostname(hostname, certificate);
    }

    /**
     * Verifies the hostname against the peer's leaf certificate.
     * @param hostname Hostname used to create this connection.
     * @param sslSession Information about the connection to this host and this server certificate
     * @return true if hostname is a subjectAltName or CN in certificate
     */
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        try {
            // Index 0 of the peer chain is the leaf certificate. Only SSLException is turned into
            // false.
            X509Certificate certificate = (X509Certificate) sslSession.getPeerCertificates()[0];
            return verify(hostname, certificate);
        } catch (SSLException unused) {
            return false;
        }
    }

    static boolean verifyAsIpAddress(String hostname) {
        return VERIFY_AS_IP_ADDRESS.matcher(hostname).matches();
    }

    private boolean verifyHostname(String hostname, String pattern) {
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") ||
                hostname.endsWith("..")) {
            // Invalid domain name
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") ||
                pattern.endsWith("..")) {
            // Invalid pattern/domain name
            return false;
        }
        // A trailing dot is added to both sides so the absolute and relative forms compare equal.
        // For example, "a.example.com" and "a.example.com." both become "a.example.com.".
        if (!hostname.endsWith(".")) {
            hostname = hostname + '.';
        }
        if (!pattern.endsWith(".")) {
            pattern = pattern + '.';
        }
        // Only the pattern is lowercased here. The hostname must already be lowercase, which
        // verifyHostname(String, X509Certificate) ensures.
        pattern = pattern.toLowerCase(Locale.US);
        if (!pattern.contains("*")) {
            // Not a wildcard pattern
            return hostname.equals(pattern);
        }
        // Wildcard pattern
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            return false;
        }
        // Wildcard must be the leftmost label only, and the pattern cannot be just '*.'
        if (hostname.length() < pattern.length()) {
            return false;
        }
        if ("*.".equals(pattern)) {
            return false;
        }
        String suffix = pattern.substring(1);
        if (!hostname.endsWith(suffix)) {
            return false;
        }
        // With pattern "*.example.com.", the suffix is ".example.com.". For "a.example.com." the
        // index is 1 and no dot comes before it, so it matches. For "a.b.example.com." the index
        // is 3 and there is a dot at 1, so it is rejected.
        int suffixStartIdx = hostname.length() - suffix.length();
        if (suffixStartIdx > 0
                && hostname.lastIndexOf('.', suffixStartIdx - 1) != -1) {
            // The wildcard covers a single label only
            return false;
        }
        return true;
    }

    /**
     * The CN is consulted only when the certificate has no DNS names at all. If DNS names exist
     * but none match, the result is false.
     */
    private boolean verifyHostname(String hostname, X509Certificate certificate) {
        hostname = hostname.toLowerCase(Locale.US);
        boolean hasDns = false;
        List<String> subjectAltNames = getSubjectAltNames(certificate, ALT_DNS_NAME);
        for (String subjectAltName : subjectAltNames) {
            hasDns = true;
            if (verifyHostname(hostname, subjectAltName)) {
                return true;
            }
        }
        if (!hasDns) {
            X500Principal subject = certificate.getSubjectX500Principal();
            DistinguishedNameParser parser = new DistinguishedNameParser(subject);
            String cn = parser.findMostSpecific("cn");
            if (cn != null) return verifyHostname(hostname, cn);
        }
        return false;
    }

    /**
     * The comparison is textual and ignores case only, so the address must be written in the same
     * form as in the certificate.
     */
    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        List<String> altNames = getSubjectAltNames(certificate, ALT_IPA_NAME);
        for (String altName : altNames) {
            if (ipAddress.equalsIgnoreCase(altName)) {
                return true;
            }
        }
        return false;
    }
}
