// Stand-in for the Jitsi Meet SDK (not served): a conference's server, room and user. The feature
// flags set the call's screen, and no call is made, so they are not kept.
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    URL serverURL;
    String room;
    JitsiMeetUserInfo userInfo;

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
            return this;
        }

        /**
         * Returns the same object on every call, unlike the SDK, whose build makes a new one.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
