// Stand-in app server, the dares part: categories and their dares from data.xml (<dares>), locked
// per user until unlocked with coins, one dare by its ID (a notification's), favourites, dares sent
// between partners and answered (accepting one earns its points), translations and promotion clicks.
package server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.DesireServer.Request;
import server.DesireServer.User;

class DaresPart implements DesireServer.Part {
    static final String FAVOURITES = "1001", SEARCH_USER = "0", SEARCH_KEYWORD = "-3";
    static final String PENDING = "0", ACCEPTED = "1", DENIED = "2";

    /** A dare one partner sent the other. */
    static class Sent {
        int id;
        String from, to, title, text, points, periodText, status = PENDING;
        /** When the partner answered it. */
        long answeredAt;
    }

    final List<Sent> sent = new ArrayList<>();
    final Map<String, Set<String>> unlocked = new HashMap<>(), favourites = new HashMap<>();
    final Map<String, Long> firstSeen = new HashMap<>();
    final Map<String, Integer> views = new HashMap<>(), uses = new HashMap<>();
    /** A user's e-mail and a dare ID to that user's translation (in the user's language): title and text. */
    final Map<String, String[]> translations = new HashMap<>();
    final long started = System.currentTimeMillis();

    @Override
    public String answer(DesireServer s, Request r, User u) {
        firstSeen.putIfAbsent(u.email, System.currentTimeMillis());
        Element dares = (Element) s.data.getElementsByTagName("dares").item(0);
        String id = r.get("ID");
        Element dare = find(dares, id);
        switch (r.name) {
            case "getAllCategories":
                return categories(dares, u);
            case "getNextCategory":
                for (Element c : children(dares, "category"))
                    if (isLocked(c, u) && !c.getAttribute("progressive").isEmpty())
                        return DesireServer.ok("<category>" + DesireServer.tag("title", c.getAttribute("title"))
                                + DesireServer.tag("description", c.getAttribute("callToBuy"))
                                + DesireServer.tag("remainingSeconds", "" + Math.max(0, opensAt(c, u) - System.currentTimeMillis()) / 1000)
                                + DesireServer.tag("imageUrl", c.getAttribute("imageUrl")) + "</category>");
                return DesireServer.ok("");
            case "coinsXCategory":
                for (Element c : children(dares, "category"))
                    if (c.getAttribute("ID").equals(id)) {
                        if (!isLocked(c, u)) return DesireServer.ok("");
                        int price = Integer.parseInt(c.getAttribute("price"));
                        if (u.coins < price) return DesireServer.nok("Coins");
                        u.coins -= price;
                        set(unlocked, u).add(id);
                        NotificationsPart.note(s, u, s.partnerOf(u), r.name, "", c.getAttribute("title"));
                        return DesireServer.ok("");
                    }
                return DesireServer.nok("Category");
            case "getDaresFromCategory":
                return daresOf(dares, r.get("category"), r.get("keyword"), u);
            case "addFavorite":
                set(favourites, u).add(id);
                if (dare != null) NotificationsPart.note(s, u, s.partnerOf(u), r.name, id, dare.getAttribute("title"));
                return DesireServer.ok("");
            case "removeFavorite":
                set(favourites, u).remove(id);
                return DesireServer.ok("");
            case "promotionClick":
                if (dare != null && !dare.getAttribute("promotedUrl").isEmpty())
                    NotificationsPart.note(s, u, s.partnerOf(u), r.name, dare.getAttribute("promotedUrl"), dare.getAttribute("title"));
                return DesireServer.ok("");
            case "translateDare":
                if (r.get("title").isEmpty() || r.get("text").isEmpty()) return DesireServer.nok("Empty");
                translations.put(u.email + "/" + r.get("dareTableID"), new String[]{r.get("title"), r.get("text")});
                u.coins += Integer.parseInt(dares.getAttribute("coinsXTranslation"));
                return DesireServer.ok("");
            case "sendDare":
                return sendDare(s, r, u, s.partnerOf(u));
            case "acceptDare":
            case "notAcceptDare":
                for (Sent d : sent)
                    if (("" + d.id).equals(id) && d.to.equals(u.email) && d.status.equals(PENDING)) {
                        if (r.name.equals("acceptDare")) u.points += Integer.parseInt(d.points);
                        d.status = r.name.equals("acceptDare") ? ACCEPTED : DENIED;
                        d.answeredAt = System.currentTimeMillis();
                        NotificationsPart.note(s, u, s.users.get(d.from), r.name, "", d.title);
                        return DesireServer.ok(CouplePart.earn(s, u, r.name));
                    }
                return DesireServer.nok("Dare");
            case "getDare":
                if (dare == null) return DesireServer.nok("Dare");
                return isLocked((Element) dare.getParentNode(), u) ? DesireServer.nok("Locked") : DesireServer.ok(dare(dare, u));
            default:
                return null;
        }
    }

    /** The user's part of the start reply: the number of dares sent, the dares sent and received. */
    @Override
    public String user(DesireServer s, User u) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Sent d : sent) {
            String tag = d.from.equals(u.email) ? "myDare" : d.to.equals(u.email) ? "partnerDare" : null;
            if (tag == null) continue;
            if (tag.equals("myDare")) n++;
            b.append('<').append(tag).append('>').append(DesireServer.tag("ID", "" + d.id))
                    .append(DesireServer.tag("title", d.title)).append(DesireServer.tag("text", d.text))
                    .append(DesireServer.tag("points", d.points)).append(DesireServer.tag("status", d.status))
                    .append(DesireServer.tag("periodText", d.periodText)).append("</").append(tag).append('>');
        }
        return DesireServer.tag("numDares", "" + n) + b;
    }

    private String sendDare(DesireServer s, Request r, User u, User partner) {
        if (partner == null) return DesireServer.nok("Partner");
        Sent d = new Sent();
        d.id = sent.size() + 1;
        d.from = u.email;
        d.to = partner.email;
        d.title = r.get("title");
        d.text = r.get("text");
        d.points = r.get("points").isEmpty() ? "0" : r.get("points");
        d.periodText = r.get("periodText");
        sent.add(d);
        NotificationsPart.note(s, u, partner, r.name, "", d.title);
        uses.merge(r.get("dareTableID"), 1, Integer::sum);
        return DesireServer.ok(CouplePart.earn(s, u, r.name));
    }

    private String categories(Element dares, User u) {
        StringBuilder b = new StringBuilder("<stats>" + DesireServer.tag("new", "" + false)
                + DesireServer.tag("cities", dares.getAttribute("cities")) + "</stats>");
        for (Element c : children(dares, "category")) {
            List<Element> list = children(c, "dare");
            int news = 0;
            for (Element d : list) if (d.getAttribute("isNew").equals("True")) news++;
            int count = c.getAttribute("ID").equals(FAVOURITES) ? set(favourites, u).size() : list.size();
            b.append("<category>");
            for (String a : new String[]{"ID", "title", "group", "imageUrl", "price", "callToBuy", "size", "isNew", "link", "linkImg"})
                b.append(DesireServer.tag(a, c.getAttribute(a)));
            b.append(DesireServer.tag("isLocked", isLocked(c, u) ? "True" : "False")).append(DesireServer.tag("numDares", "" + count))
                    .append(DesireServer.tag("numNewDares", "" + news)).append(DesireServer.tag("isPoll", "False"))
                    .append(DesireServer.tag("isMission", "False")).append(DesireServer.tag("isTherapist", "false"))
                    .append(DesireServer.tag("followStatus", "0")).append(DesireServer.tag("followers", "0"))
                    .append(DesireServer.tag("needsLocation", "false")).append("</category>");
        }
        return DesireServer.ok(b.toString());
    }

    /** The dares of a category the user may open, of a keyword, or of an author ("@name" or contributor ID). */
    private String daresOf(Element dares, String category, String keyword, User u) {
        StringBuilder b = new StringBuilder();
        String k = keyword.toLowerCase();
        for (Element c : children(dares, "category")) {
            if (c.getAttribute("ID").equals(category) && isLocked(c, u)) return DesireServer.nok("Locked");
            for (Element d : children(c, "dare")) {
                boolean match;
                switch (category) {
                    case SEARCH_KEYWORD:
                        match = !isLocked(c, u) && (d.getAttribute("title") + " " + d.getAttribute("text") + " "
                                + d.getAttribute("tags") + " " + d.getAttribute("author")).toLowerCase().contains(k);
                        break;
                    case SEARCH_USER:
                        match = d.getAttribute("author").equalsIgnoreCase(keyword) || d.getAttribute("contributorID").equals(keyword);
                        break;
                    case FAVOURITES:
                        match = set(favourites, u).contains(d.getAttribute("ID"));
                        break;
                    default:
                        match = c.getAttribute("ID").equals(category);
                }
                if (match) b.append(dare(d, u));
            }
        }
        return DesireServer.ok(b.toString());
    }

    private String dare(Element d, User u) {
        String id = d.getAttribute("ID");
        views.merge(id, 1, Integer::sum);
        int favs = 0;
        for (Set<String> f : favourites.values()) if (f.contains(id)) favs++;
        long minutes = Long.parseLong(d.getAttribute("ageMinutes")) + (System.currentTimeMillis() - started) / 60000;
        String level = d.getAttribute("level");
        String[] translated = translations.get(u.email + "/" + id);
        StringBuilder b = new StringBuilder("<dare>");
        for (String a : new String[]{"ID", "points", "isNew", "contributorID", "headerImg", "promoted", "promotedUrl", "tags", "author", "address", "url", "level"})
            b.append(DesireServer.tag(a, d.getAttribute(a)));
        return b.append(DesireServer.tag("title", translated == null ? d.getAttribute("title") : translated[0]))
                .append(DesireServer.tag("text", translated == null ? d.getAttribute("text") : translated[1]))
                .append(DesireServer.tag("masterTitle", d.getAttribute("title"))).append(DesireServer.tag("masterText", d.getAttribute("text")))
                .append(DesireServer.tag("toBeTransalatedImg", translated == null ? d.getAttribute("flag") : ""))
                .append(DesireServer.tag("contributorName", d.getAttribute("author")))
                .append(DesireServer.tag("minLevel", Integer.parseInt(level) > u.points / 100 ? level : "0"))
                .append(DesireServer.tag("viewTimes", "" + views.get(id))).append(DesireServer.tag("favTimes", "" + favs))
                .append(DesireServer.tag("usedTimes", "" + uses.getOrDefault(id, 0)))
                .append(DesireServer.tag("favoriteStatus", set(favourites, u).contains(id) ? "1" : "0"))
                .append(DesireServer.tag("isCompleted", "False")).append(DesireServer.tag("minutesOld", "" + minutes))
                .append(DesireServer.tag("hoursOld", "" + minutes / 60)).append(DesireServer.tag("daysOld", "" + minutes / 1440))
                .append("</dare>").toString();
    }

    /** Locked: priced and neither unlocked with coins nor opened by the progressive path's time. */
    private boolean isLocked(Element c, User u) {
        return !c.getAttribute("price").equals("0") && !set(unlocked, u).contains(c.getAttribute("ID"))
                && (c.getAttribute("progressive").isEmpty() || System.currentTimeMillis() < opensAt(c, u));
    }

    /** When a progressive category opens for the user: its days after the user's first request. */
    private long opensAt(Element c, User u) {
        return firstSeen.get(u.email) + Long.parseLong(c.getAttribute("progressive")) * 86400000L;
    }

    /** The dare of that ID in the data file's categories, or null. */
    private static Element find(Element dares, String id) {
        for (Element c : children(dares, "category"))
            for (Element d : children(c, "dare")) if (d.getAttribute("ID").equals(id)) return d;
        return null;
    }

    private static Set<String> set(Map<String, Set<String>> map, User u) {
        return map.computeIfAbsent(u.email, k -> new HashSet<>());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(tag)) list.add((Element) nl.item(i));
        return list;
    }
}
