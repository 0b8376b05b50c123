package hydraulic.conveyor.updater;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A version string ordered the way Maven orders versions. The string splits into items at '.', '-'
 * and wherever digits meet letters. Numeric items compare as numbers, so "10.15" ranks above "10.9".
 * Letter items are qualifiers, ordered alpha (a) &lt; beta (b) &lt; milestone (m) &lt; rc (cr) &lt;
 * snapshot &lt; release ("", ga, final, release) &lt; sp &lt; any other qualifier (alphabetically);
 * a qualifier ranks below any number. Trailing zeros and release qualifiers are insignificant, so
 * "1", "1.0", "1.0.0" and "1.0-final" are equal, while "1.0-rc1" &lt; "1.0" &lt; "1.0-sp1" &lt; "1.0.1".
 * Letters are compared case-insensitively.
 */
public final class ComparableVersion implements Comparable<ComparableVersion> {
    /**
     * The position in this list is the rank. "" is the release rank, and any qualifier not listed
     * ranks after all of them (rank 7).
     */
    private static final List<String> QUALIFIERS = List.of("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");
    private static final int RELEASE = QUALIFIERS.indexOf("");

    private final String version;
    // Each item is a BigInteger or a canonical qualifier String.
    private final List<Object> items = new ArrayList<>();

    public ComparableVersion(String version) {
        this.version = version;
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale. This is
        // what makes "1-ALPHA1" equal "1-a1".
        String s = version.toLowerCase(Locale.ROOT);
        int start = 0;
        // The loop runs to i == length so that the last token is flushed. Every token after the
        // first starts with the character that ended the one before.
        for (int i = 1; i <= s.length(); i++) {
            boolean end = i == s.length() || s.charAt(i) == '.' || s.charAt(i) == '-'
                    || Character.isDigit(s.charAt(i)) != Character.isDigit(s.charAt(i - 1));
            if (!end) continue;
            String token = s.substring(start, i);
            // A separator followed by a digit/letter switch forms a lone "." or "-" token, and
            // that token is dropped. So "1-alpha-1" splits like "1-alpha1". Example: "1.0-rc1"
            // gives 1, 0, rc, 1, and the 0 is then trimmed.
            if (!token.equals(".") && !token.equals("-"))
                add(token.startsWith(".") || token.startsWith("-") ? token.substring(1) : token);
            start = i;
        }
        // Drops trailing zeros and release qualifiers: "1-ga" ends as [1].
        trimNulls();
    }

    private void add(String token) {
        // Splitting at digit/letter boundaries makes a token that starts with a digit all digits.
        // The isEmpty check guards charAt, and an empty token falls through as a release.
        if (!token.isEmpty() && Character.isDigit(token.charAt(0))) {
            // BigInteger takes numbers of any length without overflow.
            items.add(new BigInteger(token));
            return;
        }
        // Zeros before a qualifier don't count: "1.0-alpha" equals "1-alpha".
        trimNulls();
        switch (token) {
            case "a": token = "alpha"; break;
            case "b": token = "beta"; break;
            case "m": token = "milestone"; break;
            case "cr": token = "rc"; break;
            // Release aliases become "", which trimNulls can then drop.
            case "ga": case "final": case "release": token = ""; break;
            default: break;
        }
        items.add(token);
    }

    private void trimNulls() {
        while (!items.isEmpty() && compareItems(items.get(items.size() - 1), null) == 0)
            items.remove(items.size() - 1);
    }

    /** Compares two items; null stands for a missing item, which is equal to 0 and to a release. */
    private static int compareItems(Object a, Object b) {
        if (a == null && b == null) return 0;
        // Swapping the arguments and negating keeps the comparison antisymmetric.
        if (a == null) return -compareItems(b, null);
        if (a instanceof BigInteger) {
            // A missing item equals 0 and ranks below any positive number.
            if (b == null) return ((BigInteger) a).signum();
            // A number outranks any qualifier, so "1.0.1" > "1-sp1".
            return b instanceof BigInteger ? ((BigInteger) a).compareTo((BigInteger) b) : 1;
        }
        if (b instanceof BigInteger) return -1;
        // A missing item ranks as a release, so "rc" sorts below it and "sp" above it.
        int rankA = rank((String) a), rankB = b == null ? RELEASE : rank((String) b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        // Equal ranks with two strings only happen for identical known qualifiers or two unknown
        // ones. Unknown ones order alphabetically.
        return b == null ? 0 : ((String) a).compareTo((String) b);
    }

    private static int rank(String qualifier) {
        int i = QUALIFIERS.indexOf(qualifier);
        return i >= 0 ? i : QUALIFIERS.size();
    }

    @Override
    public int compareTo(ComparableVersion other) {
        // The shorter list is padded with nulls. "1.0.1" vs "1" compares 1 with a missing item at
        // index 2, so "1.0.1" is greater.
        for (int i = 0; i < Math.max(items.size(), other.items.size()); i++) {
            int c = compareItems(i < items.size() ? items.get(i) : null, i < other.items.size() ? other.items.get(i) : null);
            if (c != 0) return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComparableVersion && compareTo((ComparableVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // This relies on trimNulls giving equal versions such as "1" and "1.0" the same items.
        return items.hashCode();
    }

    @Override
    public String toString() {
        // Returns the original spelling, with its case and trailing zeros kept.
        return version;
    }
}
