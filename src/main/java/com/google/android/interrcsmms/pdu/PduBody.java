/*
 * Parts keep the order of the addPart calls. getPart throws IndexOutOfBoundsException for any
 * index outside 0 to getPartsNum() - 1.
 */
package com.google.android.interrcsmms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a multimedia message, in order.
 */
public class PduBody {
    private final List<PduPart> parts = new ArrayList<PduPart>();

    public void addPart(PduPart part) {
        parts.add(part);
    }

    public PduPart getPart(int index) {
        return parts.get(index);
    }

    public int getPartsNum() {
        return parts.size();
    }
}
