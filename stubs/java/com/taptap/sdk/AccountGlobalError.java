// Stand-in for the TapTap login SDK's error (not served by any registry).
package com.taptap.sdk;

public class AccountGlobalError extends Exception {
    public static final int NOT_INSTALLED = 1;
    private final int code;

    public AccountGlobalError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
