// Stand-in app server's part for coins, purchases, the shop, promo codes, e-mail validation,
// invites and lucky wheels (CoinsActivity, ShowShop, PromoCodeActivity, InviteFriendsActivity,
// LuckyWheelActivity, ShowLuckyWheels). State per user e-mail; fixed content from data.xml.
package server;

import static server.DesireServer.nok;
import static server.DesireServer.ok;
import static server.DesireServer.tag;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CoinsPart implements DesireServer.Part {
    /** Per user: purchases reported (sku@token), shop items bought, wheels sent (newest first), invites earned. */
    private final Map<String, List<String>> purchases = new HashMap<>(), bought = new HashMap<>(),
            wheels = new HashMap<>(), invites = new HashMap<>();
    /** Per user: the promo code redeemed, and which of the two subscriptions are active. */
    private final Map<String, String> redeemed = new HashMap<>();
    private final Set<String> validated = new HashSet<>(), noAds = new HashSet<>(), platinum = new HashSet<>(),
            platinum2 = new HashSet<>();

    @Override
    public String answer(DesireServer server, DesireServer.Request r, DesireServer.User u) {
        Element settings = (Element) server.data.getElementsByTagName("coins").item(0);
        switch (r.name) {
            case "rewardVideoAd":
                u.coins += Integer.parseInt(settings.getAttribute("reward"));
                list(purchases, u).add("rewardVideoAd");
                return ok("");
            case "subscriptionStatus":
            case "subscription2Status":
                Set<String> active = r.name.equals("subscriptionStatus") ? platinum : platinum2;
                if (Boolean.parseBoolean(r.get("status"))) active.add(u.email);
                else active.remove(u.email);
                return ok("");
            case "purchaseCoins":
                return purchase(server, u, r.get("sku"), r.get("token"));
            case "getShopItems":
                StringBuilder items = new StringBuilder();
                for (Element e : elements(server, "shopItem"))
                    items.append("<item>").append(tag("ID", e.getAttribute("ID"))).append(tag("title", e.getAttribute("title")))
                            .append(tag("price", e.getAttribute("price"))).append(tag("text", e.getAttribute("text")))
                            .append(tag("imageUrl", e.getAttribute("imageUrl"))).append("</item>");
                return ok(items.toString());
            case "buyItem":
                for (Element e : elements(server, "shopItem")) {
                    if (!e.getAttribute("ID").equals(r.get("ID"))) continue;
                    int price = Integer.parseInt(e.getAttribute("price"));
                    if (u.coins < price) return nok("Coins");
                    u.coins -= price;
                    list(bought, u).add(r.get("ID"));
                    NotificationsPart.note(server, u, server.partnerOf(u), r.name, "", e.getAttribute("title"));
                    return ok(tag("coins", "" + u.coins));
                }
                return nok("Item");
            case "isEmailValidated":
                return validated.contains(u.email) ? ok("") : nok("EmailNotValidated");
            case "validateEmail":
                // stands for the user following the link of the validation mail
                validated.add(u.email);
                return ok("");
            case "promoCode":
                return promoCode(server, u, r.get("promoCode").trim().toUpperCase(), settings);
            case "getInvites":
                StringBuilder rows = new StringBuilder(tag("promoCode", inviteCode(u)));
                for (String row : list(invites, u)) {
                    String[] f = row.split("\n", -1);
                    rows.append("<invite>").append(tag("name", f[0])).append(tag("date", f[1]))
                            .append(tag("coins", f[2])).append(tag("avatar", f[3])).append("</invite>");
                }
                return ok(rows.toString());
            case "sendLuckyWheel":
                if (r.get("text").split("@", -1).length != 8) return nok("Wheel");
                list(wheels, u).add(0, r.get("text"));
                NotificationsPart.note(server, u, server.partnerOf(u), r.name, r.get("text"), r.get("text").split("@")[0]);
                return ok("");
            case "getAllLuckyWheel":
                List<String> all = new ArrayList<>(list(wheels, u));
                DesireServer.User partner = server.partnerOf(u);
                if (partner != null && r.get("showall").equals("true")) all.addAll(list(wheels, partner));
                StringBuilder reply = new StringBuilder();
                for (String wheel : all) {
                    String[] f = wheel.split("@", -1);
                    reply.append("<wheel>").append(tag("text", f[0]));
                    for (int i = 1; i <= 6; i++) reply.append(tag("op" + i, f[i]));
                    reply.append("</wheel>");
                }
                return ok(reply.toString());
            default:
                return null;
        }
    }

    @Override
    public String user(DesireServer server, DesireServer.User u) {
        return tag("isPlatinum", "" + (platinum.contains(u.email) || platinum2.contains(u.email)))
                + tag("showDesireAds", "" + !noAds.contains(u.email))
                + tag("promoCodeRedeemed", redeemed.getOrDefault(u.email, ""));
    }

    /** A purchase the store made (reported once per token): coin packs add their coins, to the partner for a gift. */
    private String purchase(DesireServer server, DesireServer.User u, String sku, String token) {
        for (List<String> reported : purchases.values())
            if (reported.contains(sku + "@" + token)) return nok("Token");
        list(purchases, u).add(sku + "@" + token);
        if (sku.equals("noads")) noAds.add(u.email);
        for (Element pack : elements(server, "pack")) {
            if (!pack.getAttribute("sku").equals(sku)) continue;
            DesireServer.User to = pack.getAttribute("to").equals("partner") ? server.partnerOf(u) : u;
            if (to != null) to.coins += Integer.parseInt(pack.getAttribute("coins"));
            if (to != u) NotificationsPart.note(server, u, to, "gift", "", pack.getAttribute("coins"));
        }
        return ok("");
    }

    /** A code from the data file, or a friend's invite code (both get coins); one code a user. */
    private String promoCode(DesireServer server, DesireServer.User u, String code, Element settings) {
        if (redeemed.containsKey(u.email)) return nok("AlreadyRedeemed");
        for (Element promo : elements(server, "promo")) {
            if (!promo.getAttribute("code").equals(code)) continue;
            u.coins += Integer.parseInt(promo.getAttribute("coins"));
            redeemed.put(u.email, code);
            return ok("");
        }
        for (DesireServer.User friend : server.users.values()) {
            if (friend == u || !inviteCode(friend).equals(code)) continue;
            int coins = Integer.parseInt(settings.getAttribute("invite"));
            u.coins += coins;
            friend.coins += coins;
            NotificationsPart.note(server, u, friend, "invite", "", "");
            list(invites, friend).add(u.name + "\n" + LocalDate.now() + "\n" + coins + "\n" + u.avatar);
            redeemed.put(u.email, code);
            return ok("");
        }
        return nok("Code");
    }

    static String inviteCode(DesireServer.User u) {
        return u.token.substring(0, 8).toUpperCase();
    }

    private static List<String> list(Map<String, List<String>> map, DesireServer.User u) {
        return map.computeIfAbsent(u.email, k -> new ArrayList<>());
    }

    private static List<Element> elements(DesireServer server, String name) {
        NodeList nl = server.data.getElementsByTagName(name);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }
}
