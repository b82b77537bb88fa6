/*
 * Stand-in for the speaker ROM's message payload: holds one value.
 */
package android.os;

public class ParcelableUtil {
    private final Object mValue;

    private ParcelableUtil(Object value) {
        mValue = value;
    }

    public static ParcelableUtil obtain(Object value) {
        return new ParcelableUtil(value);
    }

    public Object getValue() {
        return mValue;
    }
}
