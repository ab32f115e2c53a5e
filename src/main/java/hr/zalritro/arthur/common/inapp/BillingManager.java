/*
 * Singleton that routes payment, product-info and restore requests to a backend chosen by a bit in
 * supportedMask. attachActivity registers the Google backend under key 1 when it is available and
 * initializes, and otherwise sets bit 2. No backend is ever stored for bit 2, so a pay of type 2
 * always reports failure.
 */
package hr.zalritro.arthur.common.inapp;

import android.app.Activity;

import hr.zalritro.arthur.common.Natives;

import java.util.Hashtable;

public class BillingManager 
{
	private static BillingManager sInstance = null;
	
	//store type bit -> backend; bit 1 is Google Play
	private Hashtable<Integer, BillingBackend> handlers;
    private Activity activity;

	private int supportedMask;

	private BillingManager()
	{
		supportedMask = 0;
		handlers = new Hashtable<Integer, BillingBackend>(); 
		Natives.initBilling(this);
	}
	
	private void __destroy()
	{
		for (BillingBackend b : handlers.values())
			b.dispose();
	}

	public static void create()
	{
		if (sInstance == null)
			sInstance = new BillingManager();		
	}

	public static void destroy()
	{
		if (sInstance != null)
			sInstance.__destroy();					
	}
	
	public static BillingManager instance() { create(); return sInstance; }
	
	
    public void attachActivity(Activity _parent) {
	activity = _parent;
	//Google Play billing is used when available, store type 2 otherwise
	if (GoogleBillingBackend.isBillingAvailable(activity))
	{
	    BillingBackend bb = new GoogleBillingBackend(activity);

	    // GoogleBillingBackend.initialize returns true before its connection result arrives, so
	    // mask 1 is set even if that setup later fails.
	    if (bb.initialize(this))
	    {
		handlers.put(1, bb);
		supportedMask = 1;
		Natives.initBilling(this);
		return;
	    }
	}
	supportedMask = 2;
    }

    public final Activity getParentActivity() {
	return activity;
    }

    public int supportedTypes()
    {
		return supportedMask;
    }

	
	/**
	 * Only type 1 is accepted, and it replaces the mask instead of OR-ing into it, so a mask of 2
	 * becomes 1.
	 */
	public void addSupported(int type)
	{
		if (type == 1)
			supportedMask = type;
 	}

	public void removeSupported(int type)
	{
		// Clearing the last bit falls back to 2: removing type 1 from mask 1 gives 0, which then
		// becomes 2.
		supportedMask &= (~type);
		if (supportedMask == 0)
			supportedMask = 2;
	}
	
	public int pay
	(int type, String id, String n, String desc,
	String currency, String sig, String data,
	double price, double minPrice, double maxPrice)
	{
		// The type must be enabled in the mask and also have a handler; otherwise failure is
		// reported at once and 0 is returned.
		if ((supportedMask & type) != 0)
		{
			BillingBackend bb = handlers.get(type);
			if (bb != null)
				return bb.pay(id, n, desc, currency,
				sig, data, price, minPrice, maxPrice);
		}

		Natives.setPaymentResult(false, id, "null", data, sig);
		return 0;
	}
    
    public int queuePurchaseInfo(String id)
    {
		// Without bit 1, or when addPendingInfo returns 0, an info result with success true and
		// null fields is sent at once; a missing backend returns 1 and sends no report.
		if ((supportedMask & 1) != 0)
		{
			BillingBackend bb = handlers.get(1);

			//a queued id is reported later by the backend
			if (bb == null || bb.addPendingInfo(id) != 0)
				return 1;
		}

		Natives.setInfoResult(true, id, null, null, null, 0.0, null);
		return 1;
    }
    
    public int requestPurchaseInfos()
    {
    	if ((supportedMask & 1) != 0)
	{
	    BillingBackend bb = handlers.get(1);
	    
	    if (bb != null)
	    {
		return bb.requestPurchaseInfos();
	    }
	}
    	
    	return 0;
    }

    public int restoreTransactions()
    {
    	if ((supportedMask & 1) != 0)
    	{
    		BillingBackend bb = handlers.get(1);
    		
    		if (bb != null)
    		{
    			int r = bb.restoreTransactions();
    			
    			// The manager finishes the restore only when the backend returns 0. Google returns 1
    			// and finishes it itself once the query completes.
    			if (r == 0)
    				Natives.finishRestore();
    		}
    	}
    	
    	return 0;
    }
}
