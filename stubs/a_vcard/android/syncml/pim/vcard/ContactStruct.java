// Stand-in for the a_vcard library's ContactStruct (not served by a registry): one contact as
// VCardUtil gathers it, a name, phones, e-mails, postal addresses and organizations, for
// VCardComposer to write. Types are those of android.provider.ContactsContract.CommonDataKinds.
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {
    /** Kinds of addContactmethod. */
    static final int KIND_EMAIL = 1;
    static final int KIND_POSTAL = 2;

    public String name;

    final List<Item> phones = new ArrayList<Item>();
    final List<Item> emails = new ArrayList<Item>();
    final List<Item> postals = new ArrayList<Item>();
    final List<Item> organizations = new ArrayList<Item>();

    static class Item {
        final int type;
        final String data;
        final String extra;
        final boolean isPrimary;

        Item(int type, String data, String extra, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.extra = extra;
            this.isPrimary = isPrimary;
        }
    }

    /** label names a custom type; it may be null. */
    public void addPhone(int type, String data, String label, boolean isPrimary) {
        phones.add(new Item(type, data, label, isPrimary));
    }

    /** kind is 1 for an e-mail address, 2 for a postal address; other kinds are not kept. */
    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        if (kind == KIND_EMAIL) {
            emails.add(new Item(type, data, label, isPrimary));
        } else if (kind == KIND_POSTAL) {
            postals.add(new Item(type, data, label, isPrimary));
        }
    }

    public void addOrganization(int type, String companyName, String positionName, boolean isPrimary) {
        organizations.add(new Item(type, companyName, positionName, isPrimary));
    }
}
