package vc.bjn.catalyst.common;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares dotted version strings part by part, numerically where both parts are numbers, so
 * "1.10" is newer than "1.9". A missing part counts as zero ("1" equals "1.0"), and null sorts
 * before any version.
 */
public class VersionComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(String left, String right) {
        if (left == null || right == null) {
            // Null sorts first: (null, "1") gives -1, ("1", null) gives 1, and two nulls are
            // equal.
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        String[] leftParts = left.trim().split("\\.");
        String[] rightParts = right.trim().split("\\.");
        int length = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < length; i++) {
            String leftPart = i < leftParts.length ? leftParts[i] : "0";
            String rightPart = i < rightParts.length ? rightParts[i] : "0";
            int result;
            // BigInteger, so parts too long for a long still compare by value. "010" equals "10".
            if (leftPart.matches("\\d+") && rightPart.matches("\\d+")) {
                result = new BigInteger(leftPart).compareTo(new BigInteger(rightPart));
            } else {
                // Any non-numeric part compares as text, so "1.rc" sorts after "1.9" because 'r'
                // comes after '9'.
                result = leftPart.compareTo(rightPart);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
