// Stand-in for the a_vcard library's VCardException (not served by a registry): the error
// VCardComposer throws when it cannot compose a card.
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {

    public VCardException(String message) {
        super(message);
    }
}
