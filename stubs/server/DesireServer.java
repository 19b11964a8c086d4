// Stand-in for the app's backend, which is not part of this code: answers the XML requests that
// AppServerMethods posts, from its own state and the data file beside it (data.xml).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class DesireServer {

    public static final int PORT = 8581;
    static final String GUEST = "tutorial.account@mail.example";

    static class User {
        String email, psw, name, gender, partnerName, partnerEmail, partnerGender;
        String avatar = "", xmppPassword = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
        int coins, points;
    }

    /** The requests of one part of the app: answer gives null for a request that is not its own. */
    interface Part {
        String answer(DesireServer server, Request r, User u);

        /** The tags this part adds to the user in the reply to "start". */
        default String user(DesireServer server, User u) {
            return "";
        }
    }

    /**
     * The parts that answer the requests the switch in answer() does not, in this order
     * (CommunityPart takes the map's getDaresFromCategory before DaresPart).
     */
    static final Part[] PARTS = {new CommunityPart(), new DaresPart(), new CoinsPart(), new CouplePart(), new ChatPart(), new NotificationsPart()};

    /** The part of that class in PARTS. */
    static <T extends Part> T part(Class<T> type) {
        for (Part part : PARTS) if (type.isInstance(part)) return type.cast(part);
        throw new IllegalArgumentException(type.getName());
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /**
     * The accounts that registering users kept for partners with none, by e-mail: the partner
     * signs in with own e-mail and the registering user's password (the start reply's "p").
     */
    final Map<String, User> invited = new java.util.HashMap<>();
    /** Files the parts keep (a journal's images), served back at FILES + their name. */
    final Map<String, byte[]> files = new java.util.HashMap<>();
    static final String FILES = "/desire/files/";
    /** The data file's root element, and its settings element. */
    final Element data, settings;

    DesireServer(File file) throws Exception {
        data = parse(java.nio.file.Files.readAllBytes(file.toPath())).getDocumentElement();
        settings = (Element) data.getElementsByTagName("settings").item(0);
    }

    /** Starts the server on PORT unless one already listens there. */
    public static synchronized void ensureStarted() throws Exception {
        DesireServer server = new DesireServer(new File(System.getProperty("desire.data", "stubs/server/data.xml")));
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            http.createContext("/desire", server::handle);
            http.start();
        } catch (BindException alreadyRunning) {
            // one is serving already
        }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stand-in app server on http://localhost:" + PORT + "/desire");
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            String path = exchange.getRequestURI().getPath();
            byte[] file;
            synchronized (this) {
                file = path.startsWith(FILES) ? files.get(path.substring(FILES.length())) : null;
            }
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null) out.write(file);
            }
            return;
        }
        String reply;
        try {
            Element root = parse(exchange.getRequestBody().readAllBytes()).getDocumentElement();
            synchronized (this) {
                reply = answer(new Request(root));
            }
        } catch (Exception e) {
            reply = nok("Error");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request: its name, the sender's credentials and country, and the data element's attributes. */
    static class Request {
        final String name, deviceId, psw, country;
        final Element data;

        Request(Element root) {
            name = root.getAttribute("request");
            Element sim = (Element) root.getElementsByTagName("sim").item(0);
            deviceId = sim.getAttribute("deviceId").trim().toLowerCase();
            psw = sim.getAttribute("psw");
            country = sim.getAttribute("country");
            data = (Element) root.getElementsByTagName("data").item(0);
        }

        String get(String attribute) {
            return data == null ? "" : data.getAttribute(attribute);
        }
    }

    String answer(Request r) {
        if (r.name.equals("register")) return register(r);
        User u = signedIn(r);
        if (u == null) return nok("");
        switch (r.name) {
            case "login":
                return ok("");
            case "start":
                return ok(start(u));
            case "setAvatar":
                u.avatar = r.get("avatar");
                return ok("");
            default:
                for (Part part : PARTS) {
                    String reply = part.answer(this, r, u);
                    if (reply != null) return reply;
                }
                return nok("UnknownRequest");
        }
    }

    /** The sender when its credentials match; a guest needs none. */
    User signedIn(Request r) {
        if (r.deviceId.equals(GUEST)) {
            return users.computeIfAbsent(GUEST, k -> {
                User g = new User();
                g.email = GUEST;
                g.name = g.partnerName = g.partnerEmail = "";
                return g;
            });
        }
        User u = users.get(r.deviceId), i = invited.get(r.deviceId);
        if (u == null && i != null && i.psw.equals(r.psw)) users.put(r.deviceId, u = invited.remove(r.deviceId));
        return u != null && u.psw.equals(r.psw) ? u : null;
    }

    String register(Request r) {
        String email = r.deviceId, partnerEmail = r.get("partnerMail").trim().toLowerCase();
        if (users.containsKey(email)) return nok("YourEmail");
        User partner = users.get(partnerEmail);
        if (partnerEmail.equals(email) || partnerEmail.equals(GUEST)
                || (partner != null && !partner.partnerEmail.equals(email)))
            return nok("YourPartnerEmail");
        User u = new User();
        u.email = email;
        u.psw = r.get("psw");
        u.name = r.get("name");
        u.gender = r.get("gender");
        u.partnerName = r.get("partnerName");
        u.partnerGender = r.get("partnerGender");
        u.partnerEmail = partnerEmail;
        u.coins = Integer.parseInt(settings.getAttribute("coins"));
        users.put(email, u);
        invited.remove(email);
        if (partner == null && !invited.containsKey(partnerEmail)) {
            User i = new User();
            i.email = partnerEmail;
            i.psw = u.psw;
            i.name = u.partnerName;
            i.gender = u.partnerGender;
            i.partnerName = u.name;
            i.partnerGender = u.gender;
            i.partnerEmail = email;
            i.coins = u.coins;
            invited.put(partnerEmail, i);
        }
        NotificationsPart.note(this, u, partnerOf(u), "register", "", "");
        return ok("");
    }

    /** The couple's partner: a registered user who named this one back. */
    User partnerOf(User u) {
        User p = users.get(u.partnerEmail);
        return p != null && p.partnerEmail.equals(u.email) ? p : null;
    }

    /** The couple's key: of the two partners' e-mails the one that sorts first; alone, the user's. */
    String couple(User u) {
        User p = partnerOf(u);
        return p == null || u.email.compareTo(p.email) < 0 ? u.email : p.email;
    }

    String start(User u) {
        User p = partnerOf(u);
        String room = p == null ? "" : (u.email.compareTo(p.email) < 0 ? u.token + p.token : p.token + u.token);
        return "<user>" + tag("name", u.name) + tag("p", u.psw) + tag("partnerName", u.partnerName) + tag("partnerMail", u.partnerEmail)
                + tag("coins", "" + u.coins) + tag("myPoints", "" + u.points) + tag("avatar", u.avatar)
                + tag("partnerAvatar", p == null ? "" : p.avatar) + tag("partnerInstalledApp", "" + (p != null || u.email.equals(GUEST)))
                + tag("partnerProtocol", "39") + tag("xmppPassword", u.xmppPassword) + tag("token", u.token)
                + tag("store", settings.getAttribute("store"))
                + tag("videoConferenceServer", settings.getAttribute("videoConferenceServer"))
                + tag("videoConferenceRoom", room) + tag("canMakeVideoConference", "" + (p != null))
                + java.util.Arrays.stream(PARTS).map(part -> part.user(this, u)).collect(java.util.stream.Collectors.joining())
                + "</user>";
    }

    /** The elements of that tag below parent. */
    static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + escape(value == null ? "" : value) + "</" + name + ">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String ok(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><desire response=\"ok\">" + body + "</desire>";
    }

    static String nok(String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><desire response=\"nok" + reason + "\"/>";
    }
}
