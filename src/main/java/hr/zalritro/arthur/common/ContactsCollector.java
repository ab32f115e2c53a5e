/*
 * Collects device contacts on a background thread and turns each home or work postal address into
 * a JSON string. doInBackground first reads postal rows into ContactRecords keyed by contact id,
 * skipping contacts that have a row from one particular sync account type. It then attaches phone
 * numbers from the phone table to those same records and finally serializes each non-empty
 * address. On the main thread, publishResults copies the strings into the ArthurContacts object
 * under its list's lock and marks collection finished. The owner is held weakly, so nothing
 * happens once it is gone.
 */
package hr.zalritro.arthur.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class ContactsCollector extends AsyncTask<Void, Integer, Integer>
{
	private final WeakReference<ArthurContacts> contactsRef;
	/**
	 * Filled by buildAddressJson on the worker thread and copied out by publishResults after the
	 * task completes.
	 */
	private final ArrayList<String> jsonContacts = new ArrayList<String>();

	ContactsCollector(ArthurContacts ref)
	{
		contactsRef = new WeakReference<ArthurContacts>(ref);
	}

	// Address slots: 0 = home, 1 = work, 2 = other (not stored)
	private String withWorkTag(String base, int idx)
	{
		// Keeps a person's home and work entries apart: slot 1 yields the name followed by "
		// #contact-work", and slot 0 keeps the plain name.
		if(idx == 1)
			return base+" #contact-work";
		return base;
	}

	private Map<Long, ContactRecord> readContacts(Cursor c)
	{
		Map<Long, ContactRecord> contacts = new HashMap<Long, ContactRecord>();
		Set<Long> skipIds = new HashSet<Long>();

		// do-while because the caller has already moved the cursor to the first row.
		do {
			String address = c.getString(c.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
			long id = c.getLong(c.getColumnIndex(StructuredPostal.CONTACT_ID));

			// Once any row of a contact comes from the skipped account type, that id is ignored
			// for all later rows, and any record built from earlier rows is dropped.
			if((!skipIds.contains(id)) && (!isSkypeDuplicate(id, c, skipIds, contacts))) {
				String name = c.getString(c.getColumnIndex(StructuredPostal.DISPLAY_NAME));
				int position = mapAddressType(c.getInt(c.getColumnIndex(StructuredPostal.TYPE)));

				// Address types other than home or work map to 2 and are not stored.
				if(position < 2) {
					if(!contacts.containsKey(id))
						contacts.put(id, new ContactRecord(this, name));
					ContactRecord ref = contacts.get(id);

					ref.setAddress(position, address);
					ref.setStreet(position, c.getString(c.getColumnIndex(StructuredPostal.STREET)));
					ref.setNeighborhood(position, c.getString(c.getColumnIndex(StructuredPostal.NEIGHBORHOOD)));
					ref.setCity(position, c.getString(c.getColumnIndex(StructuredPostal.CITY)));
					ref.setState(position, c.getString(c.getColumnIndex(StructuredPostal.REGION)));
					ref.setPostcode(position, c.getString(c.getColumnIndex(StructuredPostal.POSTCODE)));
					ref.setCountry(position, c.getString(c.getColumnIndex(StructuredPostal.COUNTRY)));
				}
			}
		}
		while (c.moveToNext());
		return contacts;
	}

	private void buildAddressJson(Map<Long, ContactRecord> contacts)
	{
		for(ContactRecord c : contacts.values()) {
			AddressRecord[] addresses = c.addresses;

			// An empty address slot is not emitted, so each contact yields zero, one or two
			// entries.
			for(int i=0; i<2; i++) {
				if(!addresses[i].address.isEmpty()) {
					try {
						JSONObject entry = new JSONObject().put("name", withWorkTag(c.displayName, i))
								.put("address", addresses[i].address)
								.put("addr_street", addresses[i].street)
								.put("addr_neighborhood", addresses[i].neighborhood)
								.put("addr_city", addresses[i].city)
								.put("addr_postcode", addresses[i].postcode)
								.put("addr_country", addresses[i].country)
								.put("addr_state", addresses[i].state)
								.put("phone", addresses[i].phone);
						jsonContacts.add(entry.toString());
					}
					catch(JSONException e) {
						// A failed entry is only logged; the remaining entries are still added.
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void readPhones(Map<Long, ContactRecord> contacts, Cursor c)
	{
		if(c.moveToFirst()) {
			do {
				long id = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
				// Phones attach only to contacts that already have a stored address.
				if(contacts.containsKey(id)) {
					ContactRecord ref = contacts.get(id);
					int phoneType = c.getInt(c.getColumnIndex(Phone.TYPE));
					int addressType = mapPhoneType(phoneType);
					// On API levels above 15 this reads the normalized number instead of the number.
					String phone = c.getString(
							c.getColumnIndex((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? Phone.NORMALIZED_NUMBER : Phone.NUMBER)
					);

					if(phone != null && !phone.isEmpty()) {
						// Home and mobile share slot 0, and work and work-mobile share slot 1.
						// Mobile types override an earlier number, so a work mobile replaces a
						// work landline, but not the other way round.
						ref.setPhone(addressType, phone, isMobileType(phoneType));
					}
				}
			}
			while(c.moveToNext());
		}
	}

	private boolean isMobileType(int nativeType)
	{
		switch(nativeType) {
		case Phone.TYPE_MOBILE:
		case Phone.TYPE_WORK_MOBILE:
			return true;
		}
		return false;
	}

	private	boolean isSkypeDuplicate(long contactId, Cursor c, Set<Long>idSet, Map<Long,ContactRecord>map)
	{
		// The account-type-and-data-set column is read only from Lollipop on; on older devices no
		// contact is skipped.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;
		String accountAndDataSet = c.getString(c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET));
		if("com.skype.contacts.sync".equals(accountAndDataSet)) {
			idSet.add(contactId);
			// Drops a record already built from earlier rows of the same contact.
			map.remove(contactId);
			return true;
		}
		return false;
	}

	private int mapPhoneType(int nativeType)
	{
		switch(nativeType) {
		case Phone.TYPE_HOME:
		case Phone.TYPE_MOBILE:
			return 0;

		case Phone.TYPE_WORK:
		case Phone.TYPE_WORK_MOBILE:
			return 1;

		default:
			return 2;
		}
	}

	private int mapAddressType(int nativeType)
	{
		switch(nativeType) {
		case StructuredPostal.TYPE_HOME:
			return 0;

		case StructuredPostal.TYPE_WORK:
			return 1;

		default:
			return 2;
		}
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		ArthurContacts contactsObj = contactsRef.get();
		// The owner has already been collected, so there is nothing to fill; report no contacts.
		if(contactsObj == null)
			return 0;

		try {
			Logger.info("CollectContacts", "*** doInBackground started");
			ContentResolver cr = contactsObj.mContext.getContentResolver();

			// data1 is the column behind FORMATTED_ADDRESS in postal rows, so rows without an
			// address are excluded.
			final String ON_ADDRESS = "data1 is not null";

			Map<Long, ContactRecord> contacts;
			// try-with-resources closes each cursor, including on the early returns.
			try (Cursor cCursor = cr.query(StructuredPostal.CONTENT_URI, null, ON_ADDRESS, null, null)) {
				if(cCursor == null)
					return 0;

				// No postal rows means nothing to report, and the phone table is not queried.
				if(!cCursor.moveToFirst()) {
					Logger.info("CollectContacts", "*** move to first failed");
					return 0;
				}

				contacts = readContacts(cCursor);
			}
			try (Cursor pCursor = cr.query(Phone.CONTENT_URI, null, null, null, null)) {
				if(pCursor == null)
					return 0;

				readPhones(contacts, pCursor);
			}
			buildAddressJson(contacts);
			Logger.info("CollectContacts", "*** doInBackground done, num contacts " + jsonContacts.size());
			return jsonContacts.size();
		}
		catch(Throwable e) {
			Logger.error("CollectContacts", e.toString());
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer count)
	{
		publishResults(count);
	}

	/**
	 * Ignores the count and copies jsonContacts itself; the status becomes FINISHED even when
	 * collection failed or found nothing.
	 */
	protected void publishResults(Integer count) {
		ArthurContacts contactsObj = contactsRef.get();
		if(contactsObj == null)
			return;

		synchronized (contactsObj.mContacts) {
			contactsObj.mContacts.clear();
			contactsObj.mContacts.addAll(jsonContacts);
		}
		contactsObj.mCollectingStatus = ArthurContacts.FINISHED;
	}
}
