// Backend stand-in (stubs/server): the access tokens it issues, JWTs signed with HS256 under a key made at start.
// The app decodes sub (its user and primary profile id), iat and exp from them.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Jwt {
    static final int EXPIRED = 10001;
    static final int INVALID = 10002;
    static final int REVOKED = 10003;

    private final byte[] key = new byte[32];

    Jwt() {
        new SecureRandom().nextBytes(key);
    }

    String sign(String subject, String role, String id, long issuedAtSeconds, long lifetimeSeconds) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", subject);
        claims.addProperty("role", role);
        claims.addProperty("jti", id);
        claims.addProperty("iat", issuedAtSeconds);
        claims.addProperty("exp", issuedAtSeconds + lifetimeSeconds);
        String unsigned = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(claims.toString());
        return unsigned + "." + mac(unsigned);
    }

    /** The claims of a token signed here, or an ApiError 401 with the code the app's authenticator reacts to. */
    JsonObject verify(String token, long nowSeconds) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3
                || !MessageDigest.isEqual(mac(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII),
                        parts[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new BackendServer.ApiError(401, INVALID, "Invalid access token");
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (claims.get("exp").getAsLong() <= nowSeconds) {
            throw new BackendServer.ApiError(401, EXPIRED, "Access token expired");
        }
        return claims;
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private String mac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
