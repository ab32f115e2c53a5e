/*
 * Holds one contact's display name and two address slots, 0 for home and 1 for work, which
 * ContactsCollector fills from postal and phone rows. The address setters store empty strings
 * instead of null. setPhone ignores slot 2 and keeps an existing phone unless told to override it.
 */
package hr.zalritro.arthur.common;

class ContactRecord
{
    final AddressRecord[] addresses;
    final String displayName;
    final ContactsCollector owner;

    ContactRecord(ContactsCollector owner, String name)
    {
        this.owner = owner;
        displayName = name;
        // Only positions 0 and 1 exist; callers filter out slot 2 before calling the address
        // setters.
        addresses = new AddressRecord[]{ new AddressRecord(owner), new AddressRecord(owner) };
    }

    private String emptyIfNull(String oldStr)
    {
        return oldStr==null?"":oldStr;
    }

    void setAddress(int position, String str)
    {
        addresses[position].address = emptyIfNull(str);
    }

    void setPhone(int position, String str, boolean override)
    {
        // slot 2 ("other") has no address record
        if(position == 2)
            return;
        // A later number with override false never replaces an existing one, while an override
        // (mobile) number always does.
        if(addresses[position].phone.isEmpty() || override)
            addresses[position].phone = str;
    }

    void setStreet(int position, String str)
    {
        addresses[position].street = emptyIfNull(str);
    }

    void setNeighborhood(int position, String str)
    {
        addresses[position].neighborhood = emptyIfNull(str);
    }

    void setCity(int position, String str)
    {
        addresses[position].city = emptyIfNull(str);
    }

    void setPostcode(int position, String str)
    {
        addresses[position].postcode = emptyIfNull(str);
    }

    void setCountry(int position, String str)
    {
        addresses[position].country = emptyIfNull(str);
    }

    void setState(int position, String str)
    {
        addresses[position].state = emptyIfNull(str);
    }
}
