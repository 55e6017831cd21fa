/*
 * Takes the RFC 2253 string once; findMostSpecific scans it left to right, cutting a piece at each
 * comma or plus sign that is neither escaped nor inside quotes, and valueOf returns a piece's
 * value only if its type matches. The first matching piece wins.
 */
package d.d.d.e0.o;

import javax.security.auth.x500.X500Principal;

/**
 * Reads attribute values out of a certificate subject's distinguished name (RFC 2253 form).
 */
final class DistinguishedNameParser {
    private final String dn;

    DistinguishedNameParser(X500Principal principal) {
        this.dn = principal.getName(X500Principal.RFC2253);
    }

    /**
     * The most specific (leftmost) value of the attribute type, unescaped, or null if there is none.
     */
    String findMostSpecific(String attributeType) {
        int start = 0;
        boolean escaped = false;
        boolean quoted = false;
        for (int i = 0; i <= dn.length(); i++) {
            // A virtual comma past the end flushes the last piece, e.g. "CN=a" is checked at i =
            // 4.
            char ch = i < dn.length() ? dn.charAt(i) : ',';
            if (escaped) {
                escaped = false;
            } else if (ch == '\\') {
                escaped = true;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if ((ch == ',' || ch == '+') && !quoted) {
                String value = valueOf(dn.substring(start, i), attributeType);
                if (value != null) return value;
                start = i + 1;
            }
        }
        return null;
    }

    private static String valueOf(String attribute, String type) {
        int eq = attribute.indexOf('=');
        // Pieces without '=' are skipped; the type is trimmed and compared ignoring case, so "cn"
        // matches " CN".
        if (eq < 0 || !attribute.substring(0, eq).trim().equalsIgnoreCase(type)) return null;
        String raw = attribute.substring(eq + 1).trim();
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) raw = raw.substring(1, raw.length() - 1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A backslash makes the next character literal, e.g. a\,b gives a,b; a lone trailing
            // backslash is kept.
            if (ch == '\\' && i + 1 < raw.length()) ch = raw.charAt(++i);
            out.append(ch);
        }
        return out.toString();
    }
}
