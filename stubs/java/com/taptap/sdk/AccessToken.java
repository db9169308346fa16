// Stand-in for the TapTap login SDK's token (not served by any registry).
package com.taptap.sdk;

public class AccessToken {
    public final String kid;
    public final String access_token;
    public final String mac_key;

    public AccessToken(String kid, String accessToken, String macKey) {
        this.kid = kid;
        this.access_token = accessToken;
        this.mac_key = macKey;
    }
}
