// Stand-in for the a_vcard library's VCardComposer (not served by a registry): it writes a
// ContactStruct as vCard text, handing the writing on to ez-vcard.
package a_vcard.android.syncml.pim.vcard;

import android.text.TextUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

/**
 * createVCard maps 1 or 2 to an ez-vcard version and throws VCardException for any other number.
 * It then copies each list of the ContactStruct into vCard properties: ContactsContract types
 * become TYPE parameters, a phone's label becomes one more type, and a primary item gets PREF. The
 * whole name fills both FN and the given name, and a position becomes a TITLE. The card is written
 * without PRODID.
 */
public class VCardComposer {
    /** Versions createVCard takes: 1 writes vCard 2.1, 2 writes vCard 3.0. */
    private static final int VERSION_VCARD21_INT = 1;
    private static final int VERSION_VCARD30_INT = 2;

    public String createVCard(ContactStruct struct, int version) throws VCardException {
        VCardVersion vCardVersion;
        if (version == VERSION_VCARD21_INT) {
            vCardVersion = VCardVersion.V2_1;
        } else if (version == VERSION_VCARD30_INT) {
            vCardVersion = VCardVersion.V3_0;
        } else {
            throw new VCardException("unsupported vCard version " + version);
        }
        VCard vCard = new VCard();
        if (!TextUtils.isEmpty(struct.name)) {
            vCard.setFormattedName(struct.name);
            StructuredName n = new StructuredName();
            n.setGiven(struct.name);
            vCard.setStructuredName(n);
        }
        for (ContactStruct.Item phone : struct.phones) {
            Telephone tel = new Telephone(phone.data);
            // ContactsContract phone types: 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager
            switch (phone.type) {
                case 1: tel.addType(TelephoneType.HOME); break;
                case 2: tel.addType(TelephoneType.CELL); break;
                case 3: tel.addType(TelephoneType.WORK); break;
                case 4: tel.addType(TelephoneType.WORK); tel.addType(TelephoneType.FAX); break;
                case 5: tel.addType(TelephoneType.HOME); tel.addType(TelephoneType.FAX); break;
                case 6: tel.addType(TelephoneType.PAGER); break;
                default: tel.addType(TelephoneType.VOICE); break;
            }
            if (!TextUtils.isEmpty(phone.extra)) {
                tel.addType(TelephoneType.get(phone.extra));
            }
            if (phone.isPrimary) {
                tel.addType(TelephoneType.PREF);
            }
            vCard.addTelephoneNumber(tel);
        }
        for (ContactStruct.Item item : struct.emails) {
            Email email = new Email(item.data);
            email.addType(EmailType.INTERNET);
            // ContactsContract e-mail types: 1 home, 2 work
            if (item.type == 1) {
                email.addType(EmailType.HOME);
            } else if (item.type == 2) {
                email.addType(EmailType.WORK);
            }
            if (item.isPrimary) {
                email.addType(EmailType.PREF);
            }
            vCard.addEmail(email);
        }
        for (ContactStruct.Item item : struct.postals) {
            Address address = new Address();
            address.setStreetAddress(item.data);
            // ContactsContract postal types: 1 home, 2 work
            if (item.type == 1) {
                address.addType(AddressType.HOME);
            } else if (item.type == 2) {
                address.addType(AddressType.WORK);
            }
            if (item.isPrimary) {
                address.addType(AddressType.PREF);
            }
            vCard.addAddress(address);
        }
        for (ContactStruct.Item item : struct.organizations) {
            if (!TextUtils.isEmpty(item.data)) {
                Organization organization = new Organization();
                organization.addValue(item.data);
                vCard.addOrganization(organization);
            }
            if (!TextUtils.isEmpty(item.extra)) {
                vCard.addTitle(item.extra);
            }
        }
        return Ezvcard.write(vCard).version(vCardVersion).prodId(false).go();
    }
}
