// Stand-in for the native tinyWRAP SIP/media stack (libtinyWRAP.so and its SWIG Java classes): plain Java, no SIP transport.
package org.fenvavia.tinyWRAP;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native tinyWRAP SipUri: a plain Java parser of
 * ["Display" ]<scheme:user@host[:port][;param=value...]>.
 */
public class SipUri {
    private static final Pattern URI = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(sips?|tel):([^@;>]*)(?:@([^:;>]+)(?::(\\d+))?)?([^>]*)>?\\s*$");
    private final Matcher mMatcher;
    private final boolean mValid;

    public SipUri(String uri) {
        this(uri, null);
    }

    public SipUri(String uri, String displayName) {
        mMatcher = URI.matcher(uri == null ? "" : uri);
        mValid = mMatcher.matches();
        mDisplayName = displayName;
    }

    private String mDisplayName;

    public boolean isValid() {
        return mValid;
    }

    public String getScheme() {
        return mValid ? mMatcher.group(2) : null;
    }

    public String getUserName() {
        return mValid ? mMatcher.group(3) : null;
    }

    public String getHost() {
        return mValid ? mMatcher.group(4) : null;
    }

    public String getDisplayName() {
        if (mDisplayName != null) return mDisplayName;
        String name = mValid ? mMatcher.group(1) : null;
        return name == null || name.isEmpty() ? null : name.trim();
    }

    public String getParamValue(String name) {
        if (!mValid || mMatcher.group(6) == null) return null;
        for (String p : mMatcher.group(6).split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) return p.substring(eq + 1).trim();
        }
        return null;
    }

    /**
     * delete() does nothing here, while the SWIG-generated class frees the native SipUri, so no
     * native memory is ever allocated or released.
     */
    public void delete() {
    }
}
