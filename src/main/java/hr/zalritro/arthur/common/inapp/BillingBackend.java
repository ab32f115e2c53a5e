/*
 * Abstract base for the store backends that BillingManager drives; subclasses must implement
 * initialize, pay and dispose, and the three optional hooks return 0 by default.
 */
package hr.zalritro.arthur.common.inapp;

public abstract class BillingBackend 
{	
	
	public abstract boolean initialize(BillingManager bm);
	public abstract int pay(String id, String n, String desc, String currency, String sig, String data,
			double price, double minPrice, double maxPrice);
	public abstract void dispose();

	public int addPendingInfo(String id)
	{
		return 0;
	}
	
	public int requestPurchaseInfos()
	{
		return 0;
	}
	
	public int restoreTransactions()
	{
		return 0;
	}
}
