// Stand-in app server's part for the notifications (ShowNotifications): each is made by an action of
// the couple, which the part that answers it records here (note), worded by data.xml's
// <notification> for that action, and leads to the screen it names there.
package server;

import static server.DesireServer.elements;
import static server.DesireServer.ok;
import static server.DesireServer.tag;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import server.DesireServer.Request;
import server.DesireServer.User;

class NotificationsPart implements DesireServer.Part {
    static final int PAGE = 10;

    /** A notification: to whom (e-mail), its title, screen and URL, and when it was made. */
    static class Note {
        String to, title, screen, url;
        final long at = System.currentTimeMillis();
    }

    /** All notifications, oldest first. */
    private static final List<Note> notes = new ArrayList<>();

    /**
     * Tells to (none: nobody) of what from did: the action named, about what (a dare's title, a
     * message …), leading to url when that is not empty.
     */
    static void note(DesireServer s, User from, User to, String action, String url, String about) {
        if (to == null) return;
        for (Element e : elements(s.data, "notification")) {
            if (!e.getAttribute("on").equals(action)) continue;
            Note n = new Note();
            n.to = to.email;
            n.title = String.format(e.getAttribute("title"), from.name, about);
            n.screen = e.getAttribute("screen");
            n.url = url;
            notes.add(n);
        }
    }

    /** getNotifications: the user's, newest first, a page from the skip-th on. */
    @Override
    public String answer(DesireServer s, Request r, User u) {
        if (!r.name.equals("getNotifications")) return null;
        StringBuilder b = new StringBuilder();
        int skip = Integer.parseInt("0" + r.get("skip")), found = 0;
        for (int id = notes.size() - 1; id >= 0 && found < skip + PAGE; id--) {
            Note n = notes.get(id);
            if (!n.to.equals(u.email) || found++ < skip) continue;
            long minutes = (System.currentTimeMillis() - n.at) / 60000;
            b.append("<item>").append(tag("ID", "" + id)).append(tag("title", n.title))
                    .append(tag("actionScreen", n.screen)).append(tag("actionUrl", n.url))
                    .append(tag("since", minutes < 60 ? minutes + " min" : minutes < 1440 ? minutes / 60 + " h" : minutes / 1440 + " d"))
                    .append("</item>");
        }
        return ok(b.toString());
    }
}
