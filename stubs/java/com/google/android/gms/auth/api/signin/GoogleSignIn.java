/*
 * Stand-in for Play services' GoogleSignIn, which no registry serves. There is no sign-in
 * service: an account exists only once a sign-in result names one. The sign-in intent is the
 * system account picker; its result Intent carries the picked name in the extra
 * AccountManager.KEY_ACCOUNT_NAME ("authAccount"). getSignedInAccountFromIntent accepts such a
 * result and remembers the account in the app's SharedPreferences (file "gms-signin-standin",
 * key "accountName"), where getLastSignedInAccount and silentSignIn find it and signOut clears
 * it.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String PREFS = "gms-signin-standin";
    static final String KEY_ACCOUNT = "accountName";
    /** Status code of a sign-in the user cancelled or that named no account. */
    static final int SIGN_IN_CANCELLED = 12501;
    /** Status code when no account is remembered. */
    static final int SIGN_IN_REQUIRED = 4;

    /** Application context seen last, so a result Intent alone can be remembered. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        remember(context);
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        String name = prefs(context).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    /**
     * Succeeds when the result names an account, and remembers it; fails with ApiException
     * otherwise (also for a null result, as a cancelled picker gives).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty())
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign-in result names no account"));
        Context context;
        synchronized (GoogleSignIn.class) {
            context = appContext;
        }
        // Before any getClient or getLastSignedInAccount call no context is known, so this stub
        // returns the account without remembering it; Play services keeps it for
        // getLastSignedInAccount.
        if (context != null)
            prefs(context).edit().putString(KEY_ACCOUNT, name).commit();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized void remember(Context context) {
        if (context != null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
