/*
 * Stand-in for Play services' GoogleSignInClient, which no registry serves: the sign-in intent
 * is the system account picker, silent sign-in finds the remembered account, sign-out forgets
 * it (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACCOUNT_TYPE = "com.google";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** An account picker; its result carries AccountManager.KEY_ACCOUNT_NAME. */
    public Intent getSignInIntent() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(context);
        Account selected = last == null ? null : new Account(last.getEmail(), ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE},
                "Access requested: " + options.getScopes(), null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null)
            return Tasks.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED, "no signed-in account"));
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().remove(GoogleSignIn.KEY_ACCOUNT).commit();
        return Tasks.forResult(null);
    }
}
