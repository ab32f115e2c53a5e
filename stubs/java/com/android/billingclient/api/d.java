/*
 * Stand-in for the Play billing library's client (obfuscated name d), which no registry serves.
 * It is a store that takes no money: setup succeeds, a purchase flow ends without a purchase (the
 * purchases listener gets 1, user cancelled, or 4, item unavailable, for a product the store does
 * not have), and purchase and product queries answer only from what a test added with addPurchase
 * / addProduct. Listeners are called on the main looper.
 * Built with d.a(context).a(purchasesListener).a().
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class d {
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final String INAPP = "inapp";

    // The store's contents, shared by all clients. Changed only by the test hooks below.
    private static final List<t> purchases = new ArrayList<>();
    private static final List<w> products = new ArrayList<>();
    private static int setupResponse = OK;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final v purchasesListener;
    private volatile boolean connected;
    private volatile boolean closed;

    private d(Context context, v purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** For tests only: the store owns this in-app purchase from now on. */
    public static void addPurchase(t purchase) {
        synchronized (purchases) {
            purchases.add(purchase);
        }
    }

    /** For tests only: the store sells this product from now on. */
    public static void addProduct(w product) {
        synchronized (products) {
            products.add(product);
        }
    }

    /** For tests only: the response code that connection setup reports (0, connected, by default). */
    public static void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** For tests only: empties the store and makes setup succeed again. */
    public static void reset() {
        synchronized (purchases) {
            purchases.clear();
        }
        synchronized (products) {
            products.clear();
        }
        setupResponse = OK;
    }

    /** A new builder for a client in the given context. */
    public static Builder a(Context context) {
        return new Builder(context);
    }

    /**
     * Starts connecting; the listener is told the setup response code on the main looper. A
     * client that was ended reports a lost service.
     */
    public void a(final l listener) {
        final int code = closed ? SERVICE_DISCONNECTED : setupResponse;
        main.post(() -> {
            if (closed && code == OK)
                return;
            connected = code == OK;
            listener.a(code);
        });
    }

    /** Whether setup has succeeded and the client has not been ended. */
    public boolean a() {
        return connected && !closed;
    }

    /** Ends the connection; the client answers nothing after this. */
    public void b() {
        closed = true;
        connected = false;
    }

    /**
     * Launches a purchase flow and returns its response code. The flow takes no payment: its end
     * is reported to the purchases listener without a purchase. A product already owned answers 7
     * at once.
     */
    public int a(Activity activity, m params) {
        if (!a())
            return SERVICE_DISCONNECTED;
        if (activity == null || params == null || params.productId() == null)
            return DEVELOPER_ERROR;
        String type = params.type() == null ? INAPP : params.type();
        if (INAPP.equals(type) && ownedPurchase(params.productId()) != null)
            return ITEM_ALREADY_OWNED;
        final int outcome = findProduct(params.productId(), type) != null ? USER_CANCELED : ITEM_UNAVAILABLE;
        // No purchase screen is shown and nothing is ever bought. The library opens the store's
        // purchase dialog over the activity.
        main.post(() -> {
            if (!closed)
                purchasesListener.a(outcome, null);
        });
        return OK;
    }

    /** The purchases the store holds for the given product type. */
    public u a(String type) {
        if (!a())
            return new u(SERVICE_DISCONNECTED, null);
        List<t> owned = new ArrayList<>();
        // Only in-app purchases are held, so any other type, subscriptions included, gets an empty
        // list. The library returns the user's subscriptions too.
        if (INAPP.equals(type)) {
            synchronized (purchases) {
                owned.addAll(purchases);
            }
        }
        return new u(OK, owned);
    }

    /** Looks up the details of the requested products; the listener gets them on the main looper. */
    public void a(y params, final ab listener) {
        if (!a()) {
            main.post(() -> listener.a(SERVICE_DISCONNECTED, null));
            return;
        }
        final List<w> found = new ArrayList<>();
        for (String id : params.productIds()) {
            w product = findProduct(id, params.type());
            if (product != null)
                found.add(product);
        }
        main.post(() -> {
            if (!closed)
                listener.a(OK, found);
        });
    }

    private static t ownedPurchase(String productId) {
        synchronized (purchases) {
            for (t purchase : purchases)
                if (productId.equals(purchase.a()))
                    return purchase;
        }
        return null;
    }

    private static w findProduct(String productId, String type) {
        synchronized (products) {
            for (w product : products)
                if (product.a().equals(productId) && (type == null || type.equals(product.type())))
                    return product;
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private v listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Sets the listener that receives the outcome of purchase flows. */
        public Builder a(v purchasesListener) {
            listener = purchasesListener;
            return this;
        }

        /** Builds the client; a purchases listener is required. */
        public d a() {
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new d(context, listener);
        }
    }
}
