// The chat's part of the stand-in app server. It starts the chat server (prosody, stubs/xmpp) and
// gives each user a chat account with the password that "start" hands the app; keeps who is in the
// chat; answers the stickers, GIFs, questions and quickies of data.xml's chat element and the chat
// gallery; and stands in for the upload host that ChatActivity names (img.host.example: HTTPS on
// port 443 with the chat server's certificate), keeping each image and audio it is sent.
package server;

import static server.DesireServer.elements;
import static server.DesireServer.nok;
import static server.DesireServer.ok;
import static server.DesireServer.tag;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatPart implements DesireServer.Part {

    static final String SCRIPT = "stubs/xmpp/prosody.sh", KEYSTORE = "target/xmpp/keystore.p12";
    static final String UPLOAD_HOST = "https://img.host.example/";
    static final int GALLERY_PAGE = 20;

    /** An uploaded file: who sent it, whether it is an image (else an audio), its bytes. */
    static class Upload {
        final String owner;
        final boolean image;
        final byte[] bytes;

        Upload(String owner, boolean image, byte[] bytes) {
            this.owner = owner;
            this.image = image;
            this.bytes = bytes;
        }
    }

    /** The video conferences each user logged in to, by e-mail. */
    public static final Map<String, Integer> videoCalls = new ConcurrentHashMap<>();

    final Map<String, String> accounts = new HashMap<>();
    final Set<String> online = new HashSet<>();
    /** The uploads by file name, oldest first. */
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** How often each user sent each quickie: e-mail, then quickie ID. */
    final Map<String, Map<String, Integer>> quickiesSent = new HashMap<>();
    DesireServer server;

    ChatPart() {
        if (run())
            startUploadHost();
    }

    /** Runs the chat server's script with args; true when it succeeded. */
    static boolean run(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("bash", SCRIPT));
        command.addAll(Arrays.asList(args));
        try {
            return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            System.err.println("Chat server: " + e);
            return false;
        }
    }

    /** The chat account of the user with that e-mail, as ChatActivity derives it. */
    static String chatUser(String email) {
        return email.replace("@", "_at_").replace(".", "_dot_").toLowerCase();
    }

    @Override
    public String user(DesireServer server, DesireServer.User u) {
        this.server = server;
        if (!u.xmppPassword.equals(accounts.get(u.email)) && run("register", chatUser(u.email), u.xmppPassword))
            accounts.put(u.email, u.xmppPassword);
        return tag("showAudioChat", chat(server).getAttribute("showAudioChat"));
    }

    static Element chat(DesireServer server) {
        return (Element) server.data.getElementsByTagName("chat").item(0);
    }

    @Override
    public String answer(DesireServer server, DesireServer.Request r, DesireServer.User u) {
        DesireServer.User p = server.partnerOf(u);
        StringBuilder reply = new StringBuilder();
        switch (r.name) {
            case "chatLogin":
                online.add(u.email);
                return ok(tag("partner", p != null && online.contains(p.email) ? "online" : "offline"));
            case "chatNewMessage":
                if (p != null && !online.contains(p.email)) NotificationsPart.note(server, u, p, r.name, "", r.get("message"));
                return ok(tag("partner", p != null && online.contains(p.email) ? "online" : "offline"));
            case "chatLogout":
                online.remove(u.email);
                return ok("");
            case "logInVideoConference":
                videoCalls.merge(u.email, 1, Integer::sum);
                NotificationsPart.note(server, u, p, r.name, "", "");
                return ok("");
            case "getStickers":
            case "getGIFs":
                for (Element e : elements(chat(server), r.name.equals("getGIFs") ? "gif" : "sticker"))
                    reply.append("<sticker>").append(tag("imageUrl", e.getAttribute("imageUrl"))).append("</sticker>");
                return ok(reply.toString());
            case "getAllQuestions":
                for (Element q : elements(chat(server), "question"))
                    reply.append("<message>").append(tag("text", q.getTextContent())).append("</message>");
                return ok(reply.toString());
            case "getAllMessages":
                Map<String, Integer> sent = quickiesSent.getOrDefault(u.email, new HashMap<>());
                for (Element q : elements(chat(server), "quickie")) {
                    reply.append("<message>").append(tag("ID", q.getAttribute("ID"))).append(tag("text", q.getTextContent()))
                            .append(tag("usedTimes", "" + sent.getOrDefault(q.getAttribute("ID"), 0)))
                            .append(tag("tag", q.getAttribute("tag"))).append(tag("imageUrl", q.getAttribute("imageUrl")))
                            .append(tag("when", q.getAttribute("when"))).append("</message>");
                }
                return ok(reply.toString());
            case "sendMessage":
                if (p == null) return nok("NoPartner");
                NotificationsPart.note(server, u, p, r.name, "", r.get("text"));
                if (!r.get("ID").equals("0"))
                    quickiesSent.computeIfAbsent(u.email, k -> new HashMap<>()).merge(r.get("ID"), 1, Integer::sum);
                return ok("");
            case "getChatGallery":
                return ok(gallery(u, p, r.get("own"), Integer.parseInt("0" + r.get("skip"))));
            case "removeChatGalleryImg":
                Upload image = uploads.get(r.get("ID"));
                if (image == null || !(image.owner.equals(u.email) || (p != null && image.owner.equals(p.email))))
                    return nok("NoImage");
                uploads.remove(r.get("ID"));
                return ok("");
            default:
                return null;
        }
    }

    /**
     * The couple's images, newest first, from skip on: filter "1" keeps u's own, "2" the
     * partner's, "0" both.
     */
    String gallery(DesireServer.User u, DesireServer.User p, String filter, int skip) {
        List<String> names = new ArrayList<>(uploads.keySet());
        StringBuilder reply = new StringBuilder();
        int found = 0;
        for (int i = names.size() - 1; i >= 0 && found < skip + GALLERY_PAGE; i--) {
            Upload f = uploads.get(names.get(i));
            boolean own = f.owner.equals(u.email), partners = p != null && f.owner.equals(p.email);
            if (!f.image || !(filter.equals("1") ? own : filter.equals("2") ? partners : own || partners) || found++ < skip)
                continue;
            DesireServer.User owner = own ? u : p;
            reply.append("<message>").append(tag("ID", names.get(i)))
                    .append(tag("imageUrl", UPLOAD_HOST + "getImageChat.ashx?usr=" + owner.email + "&token=" + owner.token
                            + "&id=" + names.get(i)))
                    .append(tag("own", "" + own)).append("</message>");
        }
        return reply.toString();
    }

    void startUploadHost() {
        try {
            char[] password = "desire".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::serve);
            // a thread for each request, so that an upload left unfinished holds up no other
            https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            https.start();
        } catch (BindException alreadyRunning) {
            // one is serving already
        } catch (Exception e) {
            System.err.println("Upload host: " + e);
        }
    }

    /**
     * The upload host: chatUpload.aspx and audioUpload.aspx keep the file of a multipart post from
     * a user (Basic e-mail:token); getImageChat.ashx and getAudioChat.ashx give it back to whoever
     * holds the sender's usr and token; stickers/ and gifs/ are drawn.
     */
    void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&"))
            if (pair.contains("="))
                query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        byte[] body = x.getRequestBody().readAllBytes(), reply = new byte[0];
        int status = 200;
        String type = "text/plain";
        if (path.startsWith("/stickers/") || path.startsWith("/gifs/")) {
            reply = drawn(path);
            type = path.endsWith(".gif") ? "image/gif" : "image/png";
        } else if (server == null) {
            status = 404;
        } else synchronized (server) {
            if (path.endsWith("Upload.aspx")) {
                String[] auth = new String(Base64.getDecoder().decode(String.valueOf(x.getRequestHeaders().getFirst("Authorization"))
                        .replace("Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
                DesireServer.User u = server.users.get(auth[0].toLowerCase());
                if (u == null || auth.length < 2 || !u.token.equals(auth[1])) {
                    status = 403;
                } else {
                    String bodyText = new String(body, StandardCharsets.ISO_8859_1), contentType = x.getRequestHeaders().getFirst("Content-Type");
                    int end = bodyText.lastIndexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9));
                    uploads.put(x.getRequestHeaders().getFirst("uploaded_file"), new Upload(u.email, path.equals("/chatUpload.aspx"),
                            Arrays.copyOfRange(body, bodyText.indexOf("\r\n\r\n") + 4, end)));
                }
            } else if (path.endsWith(".ashx")) {
                DesireServer.User u = server.users.get(String.valueOf(query.get("usr")).toLowerCase());
                Upload f = uploads.get(query.get("id"));
                if (u == null || !u.token.equals(query.get("token")))
                    status = 403;
                else if (f == null)
                    status = 404;
                else {
                    reply = f.bytes;
                    type = f.image ? "image/jpeg" : "audio/mp4";
                }
            } else {
                status = 404;
            }
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply);
        }
    }

    /** A sticker or GIF: a disc in a colour of its own name. */
    static byte[] drawn(String path) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 128);
        g.setColor(Color.getHSBColor((path.hashCode() & 255) / 255f, 0.7f, 0.9f));
        g.fillOval(8, 8, 112, 112);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, path.endsWith(".gif") ? "gif" : "png", out);
        return out.toByteArray();
    }
}
