package hr.zalritro.arthur.common;

/**
 * One postal address of a contact with its phone; every part starts empty, never null.
 */
class AddressRecord
{
    /**
     * Set once when the record is made.
     */
    final ContactsCollector owner;
    String address = "";
    String street = "";
    String neighborhood = "";
    String city = "";
    String postcode = "";
    String country = "";
    String state = "";
    String phone = "";

    AddressRecord(ContactsCollector owner)
    {
        this.owner = owner;
    }
}
