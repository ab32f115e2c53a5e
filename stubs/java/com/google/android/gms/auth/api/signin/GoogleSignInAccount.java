/*
 * Stand-in for Play services' GoogleSignInAccount, which no registry serves: the account a
 * sign-in result named (an account name, usually an e-mail address).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount(" + email + ")";
    }
}
