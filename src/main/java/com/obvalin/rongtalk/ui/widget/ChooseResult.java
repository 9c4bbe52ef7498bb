/*
 * A mutable result that a chooser fills through the setters or addNumber and then passes on as a
 * Parcelable. The receiver reads it back either directly or after CREATOR rebuilds it from a
 * Parcel. Both status enums travel by their constant names, so the writer and the reader need the
 * same enum constants.
 */
package com.obvalin.rongtalk.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.sdk.enums.PresenceEnum;
import com.quavora.ucp.data.OppsiteStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * What a number chooser hands back: the chosen numbers, which confirm button was pressed (0 the
 * right one, 1 and 2 the card buttons from the left), and for a forward the first number's V3
 * user flag, V3 presence and RCS status.
 */
public class ChooseResult implements Parcelable {
    private ArrayList<String> numbers = new ArrayList<String>();
    private int selectNum;
    private boolean isV3User;
    private PresenceEnum oppositeStatusV3;
    private OppsiteStatus oppositeStatus;

    public ChooseResult() {
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this result.
     */
    public List<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<String> numbers) {
        // The list is copied, so later changes to the caller's list do not reach this result. Null
        // becomes an empty list, which keeps numbers non-null for addNumber and writeToParcel.
        this.numbers = numbers == null ? new ArrayList<String>() : new ArrayList<String>(numbers);
    }

    public void addNumber(String number) {
        numbers.add(number);
    }

    public void setSelectNum(int selectNum) {
        this.selectNum = selectNum;
    }

    public boolean isV3User() {
        return isV3User;
    }

    public void setIsV3User(boolean isV3User) {
        this.isV3User = isV3User;
    }

    public PresenceEnum getOppositeStatusV3() {
        return oppositeStatusV3;
    }

    public void setOppositeStatusV3(PresenceEnum oppositeStatusV3) {
        this.oppositeStatusV3 = oppositeStatusV3;
    }

    public OppsiteStatus getOppositeStatus() {
        return oppositeStatus;
    }

    public void setOppositeStatus(OppsiteStatus oppositeStatus) {
        this.oppositeStatus = oppositeStatus;
    }

    @Override
    public String toString() {
        return "ChooseResult{numbers=" + numbers + ", selectNum=" + selectNum + ", isV3User=" + isV3User
                + ", oppsiteStatusV3=" + oppositeStatusV3 + ", oppsiteStatus=" + oppositeStatus + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field. A new
        // field has to go in at the same position in both.
        dest.writeStringList(numbers);
        dest.writeInt(selectNum);
        dest.writeInt(isV3User ? 1 : 0);
        // A null enum is written as a null string and read back as null. Otherwise name() is
        // written and valueOf restores it, which throws if the reading side has no constant of
        // that name.
        dest.writeString(oppositeStatusV3 == null ? null : oppositeStatusV3.name());
        dest.writeString(oppositeStatus == null ? null : oppositeStatus.name());
    }

    public static final Creator<ChooseResult> CREATOR = new Creator<ChooseResult>() {
        @Override
        public ChooseResult createFromParcel(Parcel in) {
            ChooseResult result = new ChooseResult();
            // readStringList fills the list the field initializer created, which is empty for a
            // fresh result.
            in.readStringList(result.numbers);
            result.selectNum = in.readInt();
            // The boolean travels as 1 or 0.
            result.isV3User = in.readInt() == 1;
            String v3 = in.readString();
            result.oppositeStatusV3 = v3 == null ? null : PresenceEnum.valueOf(v3);
            String rcs = in.readString();
            result.oppositeStatus = rcs == null ? null : OppsiteStatus.valueOf(rcs);
            return result;
        }

        @Override
        public ChooseResult[] newArray(int size) {
            return new ChooseResult[size];
        }
    };
}
