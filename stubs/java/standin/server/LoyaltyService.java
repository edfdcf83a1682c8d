/*
 * The loyalty SOAP service of the stand-in server: customers, PINs, points, devices, messages, adverts, partner
 * logos, countries, cities and security questions, held in memory and seeded from stubs/server/loyalty.tsv.
 * Each operation answers in the format the app parses.
 */
package standin.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LoyaltyService {

    public static final class Customer {
        public final String card;
        public String pin, firstName, lastName, email, points, facebookId;

        Customer(String card, String pin, String firstName, String lastName, String email, String points) {
            this.card = card;
            this.pin = pin;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.points = points;
        }
    }

    private final Gson gson = new Gson();
    public final Map<String, Customer> customers = new LinkedHashMap<>();
    /** Registered devices: UUID to push id. */
    public final Map<String, String> devices = new LinkedHashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<String[]> countries = new ArrayList<>();
    private final List<String[]> cities = new ArrayList<>();
    private final List<String[]> questions = new ArrayList<>();
    private final Map<String, String[]> adverts = new LinkedHashMap<>();
    private final Map<String, String> logos = new LinkedHashMap<>();
    /** Graph API users by access token: profile ID, first name, last name, email. */
    public final Map<String, String[]> facebookUsers = new LinkedHashMap<>();
    /** Access tokens whose app permissions were revoked (DELETE me/permissions). */
    public final List<String> revokedTokens = new ArrayList<>();
    /** Operations that answer with a SOAP fault, as a failing service does; a test sets and clears them. */
    public final Set<String> failing = new HashSet<>();
    private long lastCard;

    LoyaltyService(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "customer":
                    customers.put(f[1], new Customer(f[1], f[2], f[3], f[4], f[5], f[6]));
                    lastCard = Math.max(lastCard, Long.parseLong(f[1]));
                    break;
                case "message":
                    messages.add(new String[]{f[1], f[2], f[3], f[4], f[5], f[6]});
                    break;
                case "country":
                    countries.add(new String[]{f[1], f[2]});
                    break;
                case "city":
                    cities.add(new String[]{f[1], f[2]});
                    break;
                case "question":
                    questions.add(new String[]{f[1], f[2]});
                    break;
                case "advert":
                    adverts.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "logo":
                    logos.put(f[1], f[2]);
                    break;
                case "facebook":
                    facebookUsers.put(f[1], new String[]{f[2], f[3], f[4], f[5]});
                    break;
                default:
                    throw new IOException("unknown record " + f[0] + " in " + seed);
            }
        }
    }

    synchronized String call(String operation, Map<String, String> p) {
        if (failing.contains(operation)) {
            throw new IllegalArgumentException("The service is unavailable.");
        }
        switch (operation) {
            case "Login": {
                Customer c = customers.get(p.get("User"));
                return c != null && c.pin.equals(p.get("Password")) ? "2" : "0";
            }
            case "CustomerDetails": {
                Customer c = customers.get(p.get("CardNumber"));
                List<Map<String, String>> rows = new ArrayList<>();
                if (c != null) {
                    rows.add(row("CardNumber", c.card, "FirstName", c.firstName, "LastName", c.lastName,
                            "Email", c.email, "Points", c.points));
                }
                return gson.toJson(rows);
            }
            case "ForgotPasswordPartner": {
                Customer c = customerWithEmail(p.get("Email"));
                return c != null ? "Your PIN has been sent to " + c.email + "." : "No member is registered with this email address.";
            }
            case "CheckDeviceRegistration":
                return gson.toJson(Collections.singletonList(row("Result",
                        devices.containsKey(String.valueOf(p.get("UUID"))) ? "TRUE" : "FALSE")));
            case "RegisterGCMID":
                devices.put(String.valueOf(p.get("UUID")), p.get("GCMID"));
                return gson.toJson(Collections.singletonList(row("Column1", "Device registered")));
            case "PushMsgList": {
                int after = Integer.parseInt(p.get("ID"));
                List<Map<String, String>> table = new ArrayList<>();
                for (String[] m : messages) {
                    if (m[0].equals(p.get("CustomerCard")) && Integer.parseInt(m[1]) > after) {
                        table.add(row("ID", m[1], "MessageDate", m[2], "PartnerID", m[3], "MessageSubject", m[4],
                                "MessageBody", m[5]));
                    }
                }
                return gson.toJson(Collections.singletonMap("Table", table));
            }
            case "Countries": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] c : countries) {
                    rows.add(row("CountryName", c[1], "ID", c[0]));
                }
                return gson.toJson(rows);
            }
            case "CitiesName": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] c : cities) {
                    if (c[0].equals(p.get("id"))) {
                        rows.add(row("CityName", c[1], "Message", "Success"));
                    }
                }
                return gson.toJson(rows);
            }
            case "SequritiesQuestions": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] q : questions) {
                    rows.add(row("Question", q[1], "ID", q[0]));
                }
                return gson.toJson(rows);
            }
            case "GetEmailService":
                return gson.toJson(Collections.singletonList(row("EMAIL", customerWithEmail(p.get("Email")) != null ? "True" : "False")));
            case "CustomerRegister": {
                Customer c = register(p);
                return "Thank you for registering. Your card number is " + c.card + "|" + c.card + ".";
            }
            case "CustomerRegisterFB": {
                Customer c = null;
                for (Customer known : customers.values()) {
                    if (known.facebookId != null && known.facebookId.equals(p.get("facebookProfileId"))) {
                        c = known;
                    }
                }
                if (c == null) {
                    c = register(p);
                    c.facebookId = p.get("facebookProfileId");
                }
                return "\"" + c.card + "\"";
            }
            case "GetAdvertiseBannerForCustomer": {
                String[] advert = adverts.get(p.get("CardNumber"));
                List<Map<String, String>> rows = new ArrayList<>();
                if (advert != null) {
                    rows.add(row("imageUrl", advert[0], "redirectUrl", advert[1]));
                }
                return gson.toJson(rows);
            }
            case "GetPartnerLogoForCustomer": {
                String logo = logos.get(p.get("CardNumber"));
                return logo == null ? logos.get("*") : logo;
            }
            default:
                throw new IllegalArgumentException("Server did not recognize the operation " + operation + ".");
        }
    }

    /** The Graph API's answer for a path such as /v8.0/me or /v8.0/me/permissions, or null if unknown. */
    synchronized String graph(String method, String path, String accessToken) {
        String[] user = facebookUsers.get(accessToken);
        if (user == null || revokedTokens.contains(accessToken)) {
            return null;
        }
        if (path.endsWith("/me") && "GET".equals(method)) {
            // The stub always answers with id, first_name, last_name and email, whatever fields
            // were asked for, unlike the Graph API, whose /me gives only the fields named in its
            // fields parameter, or just id and name when none are named.
            return gson.toJson(row("id", user[0], "first_name", user[1], "last_name", user[2], "email", user[3]));
        }
        if (path.endsWith("/me/permissions") && "DELETE".equals(method)) {
            revokedTokens.add(accessToken);
            return gson.toJson(Collections.singletonMap("success", true));
        }
        return null;
    }

    private Customer customerWithEmail(String email) {
        for (Customer c : customers.values()) {
            if (c.email.equalsIgnoreCase(String.valueOf(email))) {
                return c;
            }
        }
        return null;
    }

    private Customer register(Map<String, String> p) {
        Customer c = new Customer(String.valueOf(++lastCard), p.get("Pin"), p.get("FirstName"), p.get("LastName"),
                p.get("Email"), "0");
        customers.put(c.card, c);
        return c;
    }

    private static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }
}
