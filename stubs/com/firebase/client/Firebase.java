// Stand-in for the Firebase realtime database client: a reference into one in-process tree shared by the whole process
// (every host maps to the same tree), with email/password accounts kept in memory.
package com.firebase.client;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Firebase extends Query {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    public interface ValueResultHandler<T> {
        void onSuccess(T result);

        void onError(FirebaseError error);
    }

    /** email -> {uid, password} */
    private static final Map<String, String[]> accounts = new HashMap<>();
    private static AuthData auth;
    private static int lastUid;

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    /**
     * Any string is accepted as a URL here, and its query part is dropped; the real client throws
     * a FirebaseException for an invalid Firebase URL.
     */
    public Firebase(String url) {
        super(baseOf(url), Collections.unmodifiableList(Repo.split(pathOf(url))));
    }

    Firebase(String base, List<String> path) {
        super(base, path);
    }

    private static String baseOf(String url) {
        int s = url.indexOf("://");
        int slash = url.indexOf('/', s < 0 ? 0 : s + 3);
        return slash < 0 ? url : url.substring(0, slash);
    }

    private static String pathOf(String url) {
        String p = url.substring(baseOf(url).length());
        int q = p.indexOf('?');
        return q < 0 ? p : p.substring(0, q);
    }

    /** Puts the tree back to the server's data and forgets listeners, pending disconnect writes, accounts and the sign-in (for tests); the server worker stays attached, on the system clock. */
    public static void resetForTests() {
        synchronized (Repo.LOCK) {
            for (Repo.Reg r : Repo.regs) r.active = false;
            Repo.regs.clear();
            Repo.onDisconnect.clear();
            Repo.root = ServerData.load();
            accounts.clear();
            auth = null;
            lastUid = 0;
            ServerWorker.reset();
        }
    }

    /** This client drops its connection: the writes registered through onDisconnect() run now. */
    public static void goOffline() {
        List<Object[]> ops;
        synchronized (Repo.LOCK) {
            ops = new ArrayList<>(Repo.onDisconnect);
            Repo.onDisconnect.clear();
        }
        if (!ops.isEmpty()) Repo.write(ops);
    }

    /**
     * Path segments are not checked here; the real client throws a FirebaseException for keys
     * containing '.', '#', '$', '[' or ']'.
     */
    public Firebase child(String pathString) {
        return new Firebase(base, Repo.join(path, Repo.split(pathString)));
    }

    public Firebase getParent() {
        return path.isEmpty() ? null : new Firebase(base, path.subList(0, path.size() - 1));
    }

    public Firebase getRoot() {
        return new Firebase(base, Collections.<String>emptyList());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child with a new key: 8 characters of time, 12 random ones, so keys sort in creation order. */
    public Firebase push() {
        char[] id = new char[20];
        synchronized (Firebase.class) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            boolean same = now == lastPushTime;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
            if (!same) {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            } else {
                int i = 11;
                for (; i >= 0 && lastRandom[i] == 63; i--) lastRandom[i] = 0;
                if (i >= 0) lastRandom[i]++;
            }
            for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return child(new String(id));
    }

    public void setValue(Object value) {
        setValue(value, (CompletionListener) null);
    }

    public void setValue(Object value, CompletionListener listener) {
        List<Object[]> ops = new ArrayList<>();
        // Neither the value nor its map keys are validated before writing here, while the real
        // client rejects keys with invalid characters by throwing.
        ops.add(new Object[]{path, Json.toNode(value)});
        Repo.write(ops);
        Repo.complete(listener, this);
    }

    /** Keys may be paths ("a/b/c"); a null value removes that child. */
    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        List<Object[]> ops = new ArrayList<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            ops.add(new Object[]{Repo.join(path, Repo.split(e.getKey())), Json.toNode(e.getValue())});
        }
        Repo.write(ops);
        Repo.complete(listener, this);
    }

    public void removeValue() {
        setValue(null, (CompletionListener) null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    public void createUser(String email, String password, final ValueResultHandler<Map<String, Object>> handler) {
        final FirebaseError error;
        final Map<String, Object> result = new HashMap<>();
        synchronized (Repo.LOCK) {
            String key = email == null ? "" : email.trim().toLowerCase();
            if (!key.matches("[^@\\s]+@[^@\\s]+")) {
                error = new FirebaseError(FirebaseError.INVALID_EMAIL, "The specified email address is invalid.");
            } else if (password == null || password.isEmpty()) {
                error = new FirebaseError(FirebaseError.INVALID_PASSWORD, "The specified password is invalid.");
            } else if (accounts.containsKey(key)) {
                error = new FirebaseError(FirebaseError.EMAIL_TAKEN, "The specified email address is already in use.");
            } else {
                error = null;
                String uid = "simplelogin:" + (++lastUid);
                accounts.put(key, new String[]{uid, password});
                result.put("uid", uid);
            }
        }
        Repo.post(() -> {
            if (error != null) handler.onError(error);
            else handler.onSuccess(result);
        });
    }

    public void authWithPassword(String email, String password, final AuthResultHandler handler) {
        final FirebaseError error;
        final AuthData data;
        synchronized (Repo.LOCK) {
            String key = email == null ? "" : email.trim().toLowerCase();
            String[] account = accounts.get(key);
            if (account == null) {
                error = new FirebaseError(FirebaseError.USER_DOES_NOT_EXIST, "The specified user does not exist.");
                data = null;
            } else if (!account[1].equals(password)) {
                error = new FirebaseError(FirebaseError.INVALID_PASSWORD, "The specified password is incorrect.");
                data = null;
            } else {
                error = null;
                Map<String, Object> provider = new HashMap<>();
                provider.put("email", key);
                long expires = System.currentTimeMillis() / 1000 + 24 * 3600;
                data = new AuthData(UUID.randomUUID().toString(), expires, account[0], "password", provider);
                auth = data;
            }
        }
        Repo.post(() -> {
            if (error != null) handler.onAuthenticationError(error);
            else handler.onAuthenticated(data);
        });
    }

    /** Provider sign-in (Facebook, Kakao) needs the provider's server, which this stand-in can't reach: always refused. */
    public void authWithOAuthToken(String provider, String token, final AuthResultHandler handler) {
        final FirebaseError error = new FirebaseError(FirebaseError.OPERATION_FAILED, "No " + provider + " sign-in can be reached.");
        Repo.post(() -> handler.onAuthenticationError(error));
    }

    public AuthData getAuth() {
        synchronized (Repo.LOCK) {
            return auth;
        }
    }

    public void unauth() {
        synchronized (Repo.LOCK) {
            auth = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Firebase && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(base);
        try {
            for (String s : path) sb.append('/').append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
