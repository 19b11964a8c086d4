// Stand-in for the Jitsi Meet SDK (not served): keeps the default conference options.
package org.jitsi.meet.sdk;

public class JitsiMeet {

    static JitsiMeetConferenceOptions defaults;

    public static void setDefaultConferenceOptions(JitsiMeetConferenceOptions options) {
        defaults = options;
    }
}
