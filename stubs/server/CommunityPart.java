// Stand-in app server, the community part: dares with a place near a point of the map, local events
// by city and therapists' events (data.xml, <community>); championships (leaderboards) that couples
// create, join and leave, their couples ranked by points; the authors (data.xml) and couples to
// follow, and each user's follows.
package server;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import server.DesireServer.Request;
import server.DesireServer.User;

class CommunityPart implements DesireServer.Part {
    static final int PAGE = 10;

    /** A championship: its couples, each by the e-mail that comes first of the two. */
    static class Board {
        String id, title, description;
        final Set<String> couples = new LinkedHashSet<>();
    }

    /** One row of the ranking of authors and couples to follow. */
    static class Row {
        String id, name, userName = "", country, gender, avatar, preview = "";
        int followers, dares;
        boolean own;
    }

    final Map<String, Board> boards = new LinkedHashMap<>();
    /** user e-mail to the IDs of the authors and couples the user follows, and to the user's country. */
    final Map<String, Set<String>> follows = new HashMap<>();
    final Map<String, String> countries = new HashMap<>();

    @Override
    public String answer(DesireServer s, Request r, User u) {
        Element data = (Element) s.data.getElementsByTagName("community").item(0);
        if (r.data != null) countries.put(u.email, r.country);
        String id = r.get("ID").trim(), couple = s.couple(u);
        Board board = boards.get(id.toUpperCase());
        switch (r.name) {
            case "getDaresFromCategory":
                return r.get("map").equals("true") ? near(s, data, r, u) : null;
            case "getLocalEvents":
                return events(data, "event", r.get("city"), r);
            case "getTherapistsEvents":
                return events(data, "therapistEvent", null, r);
            case "addLeaderboard":
                for (Board b : boards.values())
                    if (b.title.equalsIgnoreCase(r.get("title").trim())) return DesireServer.nok("Used");
                Board b = new Board();
                b.id = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
                b.title = r.get("title").trim();
                b.description = r.get("description").trim();
                b.couples.add(couple);
                boards.put(b.id, b);
                return DesireServer.ok(DesireServer.tag("ID", b.id));
            case "joinLeaderboard":
                if (board == null) return DesireServer.nok("Leaderboard");
                board.couples.add(couple);
                return DesireServer.ok("");
            case "leaveLeaderboard":
                if (board == null || !board.couples.remove(couple)) return DesireServer.nok("Leaderboard");
                return DesireServer.ok("");
            case "getLeaderboardsFromUser": {
                List<String> list = new ArrayList<>();
                for (Board l : boards.values())
                    if (l.couples.contains(couple))
                        list.add("<leaderboard>" + DesireServer.tag("ID", l.id) + DesireServer.tag("title", l.title)
                                + DesireServer.tag("description", l.description) + "</leaderboard>");
                return DesireServer.ok(String.join("", page(list, r)));
            }
            case "getRanking":
                return board == null ? DesireServer.nok("Leaderboard") : ranking(s, board, couple, r);
            case "getLeaderBoard_WorldWide":
                return people(s, data, r, u);
            case "addFollow":
            case "removeFollow":
                Set<String> mine = follows.computeIfAbsent(u.email, k -> new LinkedHashSet<>());
                if (r.name.equals("addFollow")) mine.add(id);
                else mine.remove(id);
                return DesireServer.ok("");
            default:
                return null;
        }
    }

    /** The dares whose place is within radius metres of lat, lon. */
    private String near(DesireServer s, Element data, Request r, User u) {
        double lat = Double.parseDouble(r.get("lat")), lon = Double.parseDouble(r.get("lon"));
        Set<String> favourites = DesireServer.part(DaresPart.class).favourites.getOrDefault(u.email, Collections.emptySet());
        StringBuilder b = new StringBuilder();
        for (Element d : DesireServer.elements(data, "mapDare"))
            if (metres(lat, lon, Double.parseDouble(d.getAttribute("lat")), Double.parseDouble(d.getAttribute("lon"))) <= Double.parseDouble(r.get("radius")))
                b.append("<dare>").append(tags(d)).append(DesireServer.tag("contributorName", d.getAttribute("author")))
                        .append(DesireServer.tag("favoriteStatus", favourites.contains(d.getAttribute("ID")) ? "1" : "0")).append("</dare>");
        return DesireServer.ok(b.toString());
    }

    /** Great-circle distance. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Events (of the city, unless null): a dated one starts inDays after today, at its hour. */
    private String events(Element data, String tag, String city, Request r) {
        List<String> list = new ArrayList<>();
        for (Element e : DesireServer.elements(data, tag))
            if (city == null || e.getAttribute("city").equalsIgnoreCase(city))
                list.add("<item>" + tags(e) + DesireServer.tag("start_time", e.hasAttribute("inDays")
                        ? LocalDate.now().plusDays(Long.parseLong(e.getAttribute("inDays"))) + " " + e.getAttribute("at") : "") + "</item>");
        return DesireServer.ok(String.join("", page(list, r)));
    }

    /** The board's couples, most points (both partners') first. */
    private String ranking(DesireServer s, Board board, String own, Request r) {
        List<User[]> couples = new ArrayList<>();
        for (String key : board.couples) couples.add(new User[]{s.users.get(key), s.partnerOf(s.users.get(key))});
        couples.sort(Comparator.comparingInt(c -> -(c[0].points + (c[1] == null ? 0 : c[1].points))));
        List<String> list = new ArrayList<>();
        for (User[] c : couples)
            list.add("<couple>" + DesireServer.tag("name", c[0].name) + DesireServer.tag("partnerName", c[1] == null ? c[0].partnerName : c[1].name)
                    + DesireServer.tag("avatar", c[0].avatar) + DesireServer.tag("partnerAvatar", c[1] == null ? "" : c[1].avatar)
                    + DesireServer.tag("points", "" + (c[0].points + (c[1] == null ? 0 : c[1].points)))
                    + DesireServer.tag("rank", "" + (list.size() + 1)) + DesireServer.tag("own", "" + c[0].email.equals(own)) + "</couple>");
        return DesireServer.ok(String.join("", page(list, r)));
    }

    /**
     * The authors and the couples (by the user who signed up first), newest first, or by most
     * followers ("1") or dares ("2"), only of the user's country and gender if asked.
     */
    private String people(DesireServer s, Element data, Request r, User u) {
        List<Row> rows = new ArrayList<>();
        List<User> users = new ArrayList<>(s.users.values());
        Collections.reverse(users);
        for (User c : users) {
            if (c.email.equals(DesireServer.GUEST) || !s.couple(c).equals(c.email)) continue;
            Row row = new Row();
            row.id = c.email;
            row.name = c.name + " & " + c.partnerName;
            row.country = countries.getOrDefault(c.email, "");
            row.gender = c.gender;
            row.avatar = c.avatar;
            row.own = row.id.equals(s.couple(u));
            rows.add(row);
        }
        Element dares = (Element) s.data.getElementsByTagName("dares").item(0);
        for (Element a : DesireServer.elements(data, "author")) {
            Row row = new Row();
            row.id = a.getAttribute("ID");
            row.name = a.getAttribute("name");
            row.userName = a.getAttribute("userName");
            row.country = a.getAttribute("country");
            row.gender = a.getAttribute("gender");
            row.avatar = a.getAttribute("avatar");
            row.preview = a.getAttribute("preview");
            row.followers = Integer.parseInt(a.getAttribute("followers"));
            for (Element d : DesireServer.elements(dares, "dare")) if (d.getAttribute("contributorID").equals(row.id)) row.dares++;
            rows.add(row);
        }
        String country = countries.getOrDefault(u.email, "");
        rows.removeIf(row -> r.get("filterCountry").equals("true") && !row.country.equalsIgnoreCase(country)
                || r.get("filterGender").equals("true") && !row.gender.equals(u.gender));
        for (Row row : rows) for (Set<String> f : follows.values()) if (f.contains(row.id)) row.followers++;
        if (r.get("orderBy").equals("1")) rows.sort(Comparator.comparingInt(row -> -row.followers));
        if (r.get("orderBy").equals("2")) rows.sort(Comparator.comparingInt(row -> -row.dares));
        Set<String> mine = follows.getOrDefault(u.email, Collections.emptySet());
        List<String> list = new ArrayList<>();
        for (Row row : rows)
            list.add("<user>" + DesireServer.tag("ID", row.id) + DesireServer.tag("name", row.name) + DesireServer.tag("userName", row.userName)
                    + DesireServer.tag("country", row.country) + DesireServer.tag("avatar", row.avatar) + DesireServer.tag("preview", row.preview)
                    + DesireServer.tag("sharedDares", "" + row.dares) + DesireServer.tag("followers", "" + row.followers)
                    + DesireServer.tag("following", "" + follows.getOrDefault(row.id, Collections.emptySet()).size())
                    + DesireServer.tag("rank", "" + (list.size() + 1)) + DesireServer.tag("own", "" + row.own)
                    + DesireServer.tag("followStatus", row.own ? "-1" : mine.contains(row.id) ? "1" : "0") + "</user>");
        return DesireServer.ok(String.join("", page(list, r)));
    }

    /** The rows from the request's skip on, one page of them. */
    private static List<String> page(List<String> list, Request r) {
        int skip = Math.min(list.size(), Integer.parseInt("0" + r.get("skip").trim()));
        return list.subList(skip, Math.min(list.size(), skip + PAGE));
    }

    /** Each of the element's attributes as a child tag. */
    private static String tags(Element e) {
        StringBuilder b = new StringBuilder();
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) b.append(DesireServer.tag(a.item(i).getNodeName(), a.item(i).getNodeValue()));
        return b.toString();
    }
}
