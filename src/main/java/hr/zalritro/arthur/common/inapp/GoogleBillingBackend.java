/*
 * Google Play backend in which each operation is a Runnable task passed to runWhenReady. The task
 * runs at once when billingClient.a() returns true; otherwise a new connection is started, and
 * BillingSetupListener runs the task on code 0 or calls the paired ErrorCallback. Purchase updates
 * arrive in the overridden a(int, List) and are matched against pendingProductId, so only one
 * payment is tracked at a time. pendingIds collects ids from addPendingInfo until the info
 * callbacks report and clear them. Outcomes reach native code through Natives.setPaymentResult,
 * setInfoResult or finishRestore.
 */
package hr.zalritro.arthur.common.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.billingclient.api.t;
import com.android.billingclient.api.v;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.utils.Base64Encoder;
import hr.zalritro.arthur.common.utils.ConfigException;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

public class GoogleBillingBackend extends BillingBackend implements v
{
	final WeakReference<Activity> activityRef;
    final com.android.billingclient.api.d billingClient;

    
    //queue of purchase infos
    HashSet<String> pendingIds = new HashSet<String>();
    //manager notified once billing is ready
    BillingManager manager;
    //purchase originator
    String pendingProductId;

	public GoogleBillingBackend(Activity parent) 
	{
		this.activityRef = new WeakReference<Activity>(parent);
		this.billingClient = com.android.billingclient.api.d.a(parent).a(this).a();
	}

	/**
	 * Returns encode(c()) alone when d() is empty, and otherwise encode(c()) + '&' +
	 * encode(decode(d())). If decode throws ConfigException, the '&' has already been appended, so
	 * the string ends with it.
	 */
	String buildPurchaseData(t purchase) {
		StringBuilder sb = new StringBuilder();

		String sig = purchase.d();
		String data = Base64Encoder.encode(purchase.c().getBytes(), false);
		sb.append(data);
        
        if (!TextUtils.isEmpty(sig))
        {
            try
            {
                sb.append('&');
                sb.append(Base64Encoder.encode(Base64Encoder.decode(sig), false));
            } catch (ConfigException e)
            {
                Logger.info(e.getMessage());
            }
        }

		return sb.toString();
	}

    private void startConnection(final Runnable onReady, ErrorCallback onError)
    {
        billingClient.a(new BillingSetupListener(this, onReady, onError));
    }


	/**
	 * Requires both the billing permission and an installed com.android.vending package whose
	 * versionCode is at least the constant; a missing package yields false.
	 */
	public static boolean isBillingAvailable(Context context)
	{
		if (!GoogleBillingBackend.hasBillingPermission(context))
		{
			return false;
		}

		int BILLING_KEY_COMPATIBILITY_VERSION = 3002300; //minimum Play Store version code
		
		boolean supportsBilling = false;
		
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		
		try 
		{
			// Detects the version of Google Play installed on the user's device
			pi = pm.getPackageInfo("com.android.vending", 0);
			int version = pi.versionCode;
			
			supportsBilling = (version >= BILLING_KEY_COMPATIBILITY_VERSION);
		}
		catch(PackageManager.NameNotFoundException e0) {}
		
		return supportsBilling;

	}

    static String describeResponseCode(int code)
    {
        switch (code)
        {
            case -2:
                return "Feature not supported";
            case -1:
                return "Service disconnected";
            case 0:
                return "OK";
            case 1:
                return "User canceled";
            case 2:
                return "Network connection is down";
            case 3:
                return "Billing API version is not supported for the type requested";
            case 4:
                return "Requested product is not available for purchase";
            case 5:
                return "Invalid arguments provided to the API (app not signed)";
            case 6:
                return "Fatal error during the API action";
            case 7:
                return "Item is already owned";
            case 8:
                return "Failure to consume since item is not owned";
            default:
                return "Unknown error";
        }
    }

    /**
     * When connected, the task runs synchronously, so its results can be reported before pay,
     * restoreTransactions or requestPurchaseInfos returns.
     */
    private void runWhenReady(Runnable action, ErrorCallback errorCallback)
    {
        if (billingClient.a())
            action.run();
        else startConnection(action, errorCallback);
    }
	
	/**
	 * 0 is PackageManager.PERMISSION_GRANTED.
	 */
	private static boolean hasBillingPermission(Context context)
	{
		return (context.checkCallingOrSelfPermission("com.android.vending.BILLING") == 0);
	}


    /**
     * Called on code 7. The id is captured in PurchaseHistoryTask, so clearing pendingProductId
     * afterwards does not affect the lookup.
     */
    final void queryExistingPurchase(String id)
    {
        runWhenReady(new PurchaseHistoryTask(this, id),
            new ExistingPurchaseErrorCallback(this, id));
    }

    static void reportInfoUnavailable(String id)
    {
        Natives.setInfoResult(false, id, null, null, null, 0d, "Google");
    }

	/**
	 * Returning 1 tells BillingManager.queuePurchaseInfo that the id is queued, so no immediate
	 * result is sent; the HashSet drops duplicate ids.
	 */
	@Override public int addPendingInfo(String id)
	{
		pendingIds.add(id);
		return 1;
	}
	
	/**
	 * Only id is used. The outcome comes later through setPaymentResult, and a second pay before
	 * then replaces pendingProductId.
	 */
	@Override public int pay(String id, String n, String desc, String currency, String sig, String data,
			double price, double minPrice, double maxPrice)
	{				
	    pendingProductId = id; //handle only one payment at the time
        runWhenReady(new LaunchBillingFlowTask(this), new PayErrorCallback(this));
	    return 0;
	}

	@Override
	public void dispose()
	{
		// Exceptions are logged and swallowed so that BillingManager's dispose loop still reaches
		// the remaining backends.
		try {
            billingClient.b();
        }
        catch (Exception e) { Logger.error(e.getLocalizedMessage()); }
	}

    /**
     * Code 0 with a null list takes the failure branch, which gives the message Purchase failed:
     * OK. With a list, entries for other ids send no report.
     */
    @Override
    public void a(int responseCode, List<t> purchasesList)
    {
        if (pendingProductId == null)
        {
            Logger.warn(this, "onPurchasesUpdated: pay was not called");
            return;
        }
        //PayErrorCallback doesn't set pendingProductId to null
        if (responseCode == 0 && purchasesList != null)
        {
            for (t purchase : purchasesList)
            {
                if (purchase.a().equals(pendingProductId))
                    Natives.setPaymentResult(true, pendingProductId, buildPurchaseData(purchase),
                            null, "Google");
            }
            pendingProductId = null;
        }
        else
        {
            Logger.error(this, "onPurchasesUpdated failed: " + describeResponseCode(responseCode));
            if (responseCode == 7)
                //item already owned: look up the existing purchase
                queryExistingPurchase(pendingProductId);
            else
                Natives.setPaymentResult(false, pendingProductId, "null",
                        "Purchase failed: " + describeResponseCode(responseCode),
                        "Google");
            pendingProductId = null;
        }
    }

    @Override
	public boolean initialize(BillingManager bm)
	{
		// manager must be set before connecting because EnableSupportedTask reads it; a setup
		// failure is only logged, by InitErrorCallback.
		this.manager = bm;
		startConnection(new EnableSupportedTask(this), new InitErrorCallback(this));
		return true;
	}

    /**
     * Returns 1 so BillingManager skips finishRestore; RestorePurchasesTask or
     * RestoreErrorCallback calls it instead.
     */
    @Override
	public int restoreTransactions()
	{
        runWhenReady(new RestorePurchasesTask(this), new RestoreErrorCallback(this));
		return 1;
	}
	
	/**
	 * Returns 1 once the query has started; PurchaseInfosCallback or PurchaseInfoErrorCallback
	 * reports the results.
	 */
	@Override public int requestPurchaseInfos()
	{
        runWhenReady(new QueryPurchaseInfosTask(this), new PurchaseInfoErrorCallback(this));
		return 1;
	}
	
}
