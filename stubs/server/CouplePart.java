// Stand-in app server's part for the couple's own things (ShowTrophies, ShowStats, ShowAnniversaries,
// TodoListActivity, ShowQuiz, JournalActivity): trophies earned by the partners' requests (the other
// parts' too, through earn), stats counted from their actions, anniversaries and the to-do list per
// couple, the quiz (a question a day, both partners' answers), and the journal of the dares one sent
// and the other accepted (DaresPart's), with comments and images. Fixed content from data.xml (<couplePart>).
package server;

import static server.DesireServer.nok;
import static server.DesireServer.ok;
import static server.DesireServer.tag;

import org.w3c.dom.Element;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.DaresPart.Sent;
import server.DesireServer.Request;
import server.DesireServer.User;

class CouplePart implements DesireServer.Part {
    /** Per user e-mail: the trophies earned. Static: the other parts grant trophies too (earn). */
    private static final Map<String, Set<String>> trophies = new HashMap<>();
    /** Per couple: the anniversaries (ID, title, day, month, year) and the to-do list (text, done). */
    private final Map<String, List<String[]>> anniversaries = new HashMap<>(), todos = new HashMap<>();
    /** Per couple: when it first opened the quiz, its first question's day. */
    private final Map<String, Long> quizStart = new HashMap<>();
    /** Per user: the quiz's answers, question ID to rating and text. */
    private final Map<String, Map<String, String[]>> answers = new HashMap<>();
    /** Per completed dare: its comments (author's e-mail, text), its image's file name. */
    private final Map<Integer, List<String[]>> comments = new HashMap<>();
    private final Map<Integer, String> images = new HashMap<>();
    /** The completed dares taken out of the journal. */
    private final Set<Integer> removed = new HashSet<>();
    private int lastID;

    @Override
    public String answer(DesireServer s, Request r, User u) {
        String couple = s.couple(u), id = r.get("ID");
        User partner = s.partnerOf(u);
        StringBuilder b = new StringBuilder();
        switch (r.name) {
            case "getAllTrophies":
                for (Element t : elements(s, "trophy")) {
                    String trophy = t.getAttribute("trophyID");
                    b.append("<trophy>").append(tag("trophyID", trophy)).append(tag("title", t.getAttribute("title")))
                            .append(tag("text", t.getAttribute("text"))).append(tag("isLocked", "" + !earned(u).contains(trophy)))
                            .append(tag("isLockedPartner", "" + (partner == null || !earned(partner).contains(trophy)))).append("</trophy>");
                }
                return ok(b.toString());
            case "getStats":
                for (Element stat : elements(s, "stat"))
                    b.append("<stat>").append(tag("title", stat.getAttribute("title")))
                            .append(tag("you", "" + count(stat.getAttribute("name"), u)))
                            .append(tag("partner", partner == null ? "" : "" + count(stat.getAttribute("name"), partner))).append("</stat>");
                return ok(b.toString());
            case "getAnniversaries":
                for (String[] a : list(anniversaries, couple))
                    b.append("<anniversary>").append(tag("ID", a[0])).append(tag("title", a[1])).append(tag("day", a[2]))
                            .append(tag("month", a[3])).append(tag("year", a[4])).append("</anniversary>");
                return ok(b.toString());
            case "addAnniversary":
                try {
                    LocalDate.of(Integer.parseInt(r.get("year")), Integer.parseInt(r.get("month")), Integer.parseInt(r.get("day")));
                } catch (NumberFormatException | DateTimeException e) {
                    return nok("Date");
                }
                if (r.get("title").trim().isEmpty()) return nok("Title");
                list(anniversaries, couple).add(new String[]{"" + ++lastID, r.get("title").trim(), r.get("day"), r.get("month"), r.get("year")});
                NotificationsPart.note(s, u, partner, r.name, "", r.get("title").trim());
                return ok(earn(s, u, r.name));
            case "removeAnniversary":
                return list(anniversaries, couple).removeIf(a -> a[0].equals(id)) ? ok("") : nok("Anniversary");
            case "getTodoList":
                for (String[] todo : list(todos, couple))
                    b.append("<todo>").append(tag("text", todo[0])).append(tag("done", todo[1])).append("</todo>");
                return ok(b.toString());
            case "setTodoList":
                List<String[]> items = new ArrayList<>();
                for (int i = 0; r.data != null && r.data.hasAttribute("text" + i); i++)
                    items.add(new String[]{r.get("text" + i), r.get("done" + i)});
                todos.put(couple, items);
                NotificationsPart.note(s, u, partner, r.name, "", "");
                return ok("");
            case "getAllQuiz":
                return ok(quiz(s, u, partner, couple, r.get("showall").equals("true")));
            case "setQuiz":
                for (Element q : elements(s, "quiz")) {
                    if (!q.getAttribute("ID").equals(id)) continue;
                    boolean stars = q.getAttribute("type").equals("0");
                    if (stars ? !r.get("rating").matches("[1-5]") : r.get("text").trim().isEmpty()) return nok("Answer");
                    answers(u).put(id, new String[]{stars ? r.get("rating") : "", stars ? "" : r.get("text").trim()});
                    NotificationsPart.note(s, u, partner, r.name, "", q.getAttribute("text"));
                    return ok(earn(s, u, r.name));
                }
                return nok("Quiz");
            case "getCompletedDares":
                return ok(journal(u, Integer.parseInt("0" + r.get("skip")), id));
            default:
                return entry(s, r, u, completed(u, id));
        }
    }

    /** The requests about one completed dare of the couple's journal (d, null when it is none). */
    private String entry(DesireServer s, Request r, User u, Sent d) {
        switch (r.name) {
            case "addComment":
                if (d == null) return nok("Dare");
                if (r.get("comment").trim().isEmpty()) return nok("Comment");
                comments.computeIfAbsent(d.id, k -> new ArrayList<>()).add(new String[]{u.email, r.get("comment").trim()});
                NotificationsPart.note(s, u, s.partnerOf(u), r.name, "" + d.id, d.title);
                return ok(earn(s, u, r.name));
            case "setMemoryImg":
                if (d == null) return nok("Dare");
                byte[] image;
                try {
                    image = Base64.getDecoder().decode(r.get("image"));
                } catch (IllegalArgumentException e) {
                    return nok("Image");
                }
                if (image.length == 0) return nok("Image");
                String name = "memory" + d.id + "-" + ++lastID + ".jpg";
                s.files.remove(images.put(d.id, name));
                s.files.put(name, image);
                NotificationsPart.note(s, u, s.partnerOf(u), r.name, "http://localhost:" + DesireServer.PORT + DesireServer.FILES + name, d.title);
                return ok(earn(s, u, r.name));
            case "removeMemoryImg":
                if (d == null) return nok("Dare");
                s.files.remove(images.remove(d.id));
                return ok("");
            case "removeDare":
                if (d == null) return nok("Dare");
                removed.add(d.id);
                NotificationsPart.note(s, u, s.partnerOf(u), r.name, "", d.title);
                s.files.remove(images.remove(d.id));
                return ok("");
            default:
                return null;
        }
    }

    /**
     * Grants u the trophy earned by the request named, the first time it is made: the trophy for
     * the reply (as DaresPart's sendDare gives it), else "".
     */
    static String earn(DesireServer s, User u, String request) {
        for (Element t : elements(s, "trophy"))
            if (t.getAttribute("on").equals(request) && earned(u).add(t.getAttribute("trophyID"))) {
                NotificationsPart.note(s, u, u, "trophy", "", t.getAttribute("title"));
                NotificationsPart.note(s, u, s.partnerOf(u), "partnerTrophy", "", t.getAttribute("title"));
                return "<desire trophyID=\"" + t.getAttribute("trophyID") + "\" title=\"" + DesireServer.escape(t.getAttribute("title"))
                        + "\" text=\"" + DesireServer.escape(t.getAttribute("text")) + "\"/>";
            }
        return "";
    }

    private static Set<String> earned(User u) {
        return trophies.computeIfAbsent(u.email, k -> new HashSet<>());
    }

    /** The stat named for u. */
    private int count(String stat, User u) {
        int n = 0;
        switch (stat) {
            case "daresSent":
                for (Sent d : sent()) if (d.from.equals(u.email)) n++;
                return n;
            case "daresAccepted":
            case "daresDenied":
                String status = stat.equals("daresAccepted") ? DaresPart.ACCEPTED : DaresPart.DENIED;
                for (Sent d : sent()) if (d.to.equals(u.email) && d.status.equals(status)) n++;
                return n;
            case "comments":
                for (List<String[]> list : comments.values())
                    for (String[] c : list) if (c[0].equals(u.email)) n++;
                return n;
            case "quizAnswers":
                return answers(u).size();
            default:
                return earned(u).size();
        }
    }

    /** Today's question, and with all the ones either partner answered; the partner's answers beside u's. */
    private String quiz(DesireServer s, User u, User partner, String couple, boolean all) {
        List<Element> questions = elements(s, "quiz");
        long days = (System.currentTimeMillis() - quizStart.computeIfAbsent(couple, k -> System.currentTimeMillis())) / 86400000L;
        Element today = questions.get((int) (days % questions.size()));
        Map<String, String[]> mine = answers(u), theirs = partner == null ? Collections.emptyMap() : answers(partner);
        StringBuilder b = new StringBuilder();
        for (Element q : questions) {
            String id = q.getAttribute("ID");
            if (q != today && !(all && (mine.containsKey(id) || theirs.containsKey(id)))) continue;
            String[] you = mine.getOrDefault(id, new String[]{"", ""}), other = theirs.getOrDefault(id, new String[]{"", ""});
            b.append("<quiz>").append(tag("ID", id)).append(tag("type", q.getAttribute("type"))).append(tag("text", q.getAttribute("text")))
                    .append(tag("imageUrl", q.getAttribute("imageUrl"))).append(tag("ratingYou", you[0])).append(tag("textYou", you[1]))
                    .append(tag("ratingPartner", other[0])).append(tag("textPartner", other[1]))
                    .append(tag("showHistoricalButton", "" + !all)).append("</quiz>");
        }
        return b.toString();
    }

    /** The couple's journal from the skip-th dare on (only the one of ID when it is not empty). */
    private String journal(User u, int skip, String id) {
        List<Sent> list = journal(u);
        StringBuilder b = new StringBuilder();
        for (Sent d : list.subList(Math.min(skip, list.size()), list.size())) {
            if (!id.isEmpty() && !id.equals("" + d.id)) continue;
            LocalDate day = Instant.ofEpochMilli(d.answeredAt).atZone(ZoneId.systemDefault()).toLocalDate();
            String image = images.containsKey(d.id) ? "http://localhost:" + DesireServer.PORT + DesireServer.FILES + images.get(d.id) : "";
            b.append("<dare>").append(tag("ID", "" + d.id)).append(tag("title", d.title)).append(tag("text", d.text))
                    .append(tag("points", d.points)).append(tag("date", day.toString()))
                    .append(tag("toMe", d.to.equals(u.email) ? "True" : "False")).append(tag("imageUrl", image))
                    .append(tag("headerImg", image)).append(tag("promotedUrl", ""))
                    .append(tag("calendarDay", day.format(DateTimeFormatter.ofPattern("MMM_d_yyyy", Locale.ENGLISH))));
            for (String[] c : comments.getOrDefault(d.id, Collections.emptyList()))
                b.append("<comment>").append(tag("text", c[1])).append(tag("toMe", c[0].equals(u.email) ? "False" : "True")).append("</comment>");
            b.append("</dare>");
        }
        return b.toString();
    }

    /** The dares one of u's couple sent and the other accepted, newest first, less those removed. */
    private List<Sent> journal(User u) {
        List<Sent> list = new ArrayList<>();
        for (Sent d : sent())
            if (d.status.equals(DaresPart.ACCEPTED) && (d.from.equals(u.email) || d.to.equals(u.email)) && !removed.contains(d.id))
                list.add(d);
        list.sort((x, y) -> Long.compare(y.answeredAt, x.answeredAt));
        return list;
    }

    private Sent completed(User u, String id) {
        for (Sent d : journal(u)) if (("" + d.id).equals(id)) return d;
        return null;
    }

    private static List<Sent> sent() {
        return DesireServer.part(DaresPart.class).sent;
    }

    private Map<String, String[]> answers(User u) {
        return answers.computeIfAbsent(u.email, k -> new HashMap<>());
    }

    private static List<String[]> list(Map<String, List<String[]>> map, String couple) {
        return map.computeIfAbsent(couple, k -> new ArrayList<>());
    }

    private static List<Element> elements(DesireServer s, String tag) {
        return DesireServer.elements((Element) s.data.getElementsByTagName("couplePart").item(0), tag);
    }
}
