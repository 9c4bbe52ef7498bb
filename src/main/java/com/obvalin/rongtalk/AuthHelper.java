/*
 * Wraps one GBAHelper per service type. instance() picks that service's address from the stored
 * RCS config and asks GBAHelper for a helper. getValidAuth turns a bootstrap result into the token
 * it hands the caller's listener. setGBAUser and clearAll work on GBAHelper's static state, so
 * they affect every AuthHelper, not one instance.
 */
package com.obvalin.rongtalk;

import com.obvalin.gba.GBAResult;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.gba.GBAHelper;

/**
 * Tokens for the operator's services (profile, QR code, public accounts, message store), made
 * from a GBA bootstrap: "btid ks", as GBAHelper.createToken joins them.
 */
public class AuthHelper {

    public interface AuthListener {
        void onFailed();

        void onSucceed(String token);
    }

    private final GBAHelper gbaHelper;

    /**
     * Only instance() builds one, so the wrapped helper is never null.
     */
    private AuthHelper(GBAHelper gbaHelper) {
        this.gbaHelper = gbaHelper;
    }

    /** The user a bootstrap runs for, from the RCS config; an empty impi falls back to the stored one. */
    public static void setGBAUser(String impi, int subId) {
        GBAHelper.init(impi, subId);
    }

    public static void clearAll() {
        GBAHelper.clearAll();
    }

    /** Null for an empty type. The service's address from the RCS config is its NAF. */
    public static AuthHelper instance(String type) {
        String fqdn;
        if (GBAHelper.TYPE_QRCODE.equals(type)) {
            fqdn = SharedPreferencesUtil.getQrcodeAddress();
        } else if (GBAHelper.TYPE_PUBLICACCOUNT.equals(type)) {
            fqdn = SharedPreferencesUtil.getPublicaccountAddress();
        } else if (GBAHelper.TYPE_MESSAGESTORE.equals(type)) {
            fqdn = SharedPreferencesUtil.getMsgstoreAddress();
        } else {
            // Any type but the three above, the profile type included, uses the profile address.
            fqdn = SharedPreferencesUtil.getProfileAddress();
        }
        GBAHelper helper = GBAHelper.instance(type, fqdn);
        return helper == null ? null : new AuthHelper(helper);
    }

    public boolean isAuthValid() {
        return gbaHelper.isKsValid();
    }

    public void getValidAuth(final AuthListener listener) {
        gbaHelper.getValidResult(new GBAHelper.GBAListener() {
            @Override
            public void onSucceed(GBAResult result) {
                // The token is rebuilt from the result's btid and ks on every success.
                listener.onSucceed(GBAHelper.createToken(result.getBtid(), result.getKs()));
            }

            @Override
            public void onFailed() {
                listener.onFailed();
            }
        });
    }
}
