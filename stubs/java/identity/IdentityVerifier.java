/*
 * Stand-in for the outside identity-verification service (the Korean mobile-phone identity check
 * that the Korean sign-up goes through, which answers with a unique verification id, "imp_uid").
 * It verifies only an identity that a run or test has set with register(name, phone, uid), and
 * fails for every other name and phone number.
 */
package identity;

import java.util.HashMap;
import java.util.Map;

public final class IdentityVerifier {

    public interface Callback {
        void onVerified(String uid, String name, String phone);

        void onFailed(String message);
    }

    private static final Map<String, String> identities = new HashMap<>();

    private IdentityVerifier() {
    }

    private static String key(String name, String phone) {
        return name.trim() + "|" + phone.replaceAll("[^0-9]", "");
    }

    public static synchronized void register(String name, String phone, String uid) {
        identities.put(key(name, phone), uid);
    }

    public static synchronized void clear() {
        identities.clear();
    }

    public static void verify(String name, String phone, Callback callback) {
        String uid;
        synchronized (IdentityVerifier.class) {
            uid = identities.get(key(name, phone));
        }
        if (uid == null) {
            callback.onFailed("identity not verified");
        } else {
            callback.onVerified(uid, name.trim(), phone);
        }
    }
}
