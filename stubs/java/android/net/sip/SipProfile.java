/*
 * Holds a SIP account set through Builder, which fills one profile and hands that same object back
 * from build; getUriString leaves out port 5060.
 */
package android.net.sip;

import java.text.ParseException;

// Stand-in for android.net.sip (Android's SIP API, absent from the Robolectric SDK-35 runtime jar): SipProfile, a SIP account's user name,
// password, domain and port.
public class SipProfile {
    private String userName;
    private String password;
    private String domain;
    private int port = 5060;

    private SipProfile() {
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port == 5060 ? "" : ":" + port);
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || serverDomain == null) {
                throw new ParseException("user name and server domain are required", 0);
            }
            profile.userName = userName;
            profile.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("incorrect port number: " + port);
            }
            profile.port = port;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
