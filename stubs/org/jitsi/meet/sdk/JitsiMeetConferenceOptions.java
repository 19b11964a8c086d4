// Stand-in for the Jitsi Meet SDK (not served): a conference's server, room, user and feature flags.
package org.jitsi.meet.sdk;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class JitsiMeetConferenceOptions {

    URL serverURL;
    String room;
    JitsiMeetUserInfo userInfo;
    final Map<String, Boolean> featureFlags = new HashMap<>();

    public static class Builder {
        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL url) {
            options.serverURL = url;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.featureFlags.put(flag, value);
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
