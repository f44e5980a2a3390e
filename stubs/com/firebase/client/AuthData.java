// Stand-in for the Firebase realtime database client: the signed-in account of a Firebase app.
package com.firebase.client;

import java.util.Map;

public class AuthData {
    private final String token;
    private final long expires;
    private final String uid;
    private final String provider;
    private final Map<String, Object> providerData;

    AuthData(String token, long expires, String uid, String provider, Map<String, Object> providerData) {
        this.token = token;
        this.expires = expires;
        this.uid = uid;
        this.provider = provider;
        this.providerData = providerData;
    }

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    public String getUid() {
        return uid;
    }

    public String getProvider() {
        return provider;
    }

    public Map<String, Object> getProviderData() {
        return providerData;
    }

    @Override
    public String toString() {
        return "AuthData{uid='" + uid + "', provider='" + provider + "'}";
    }
}
