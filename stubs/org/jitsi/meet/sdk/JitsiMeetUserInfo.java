// Stand-in for the Jitsi Meet SDK (not served): the user's display name in a conference.
package org.jitsi.meet.sdk;

public class JitsiMeetUserInfo {

    String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
