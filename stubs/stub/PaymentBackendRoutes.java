// Stand-in for the payment SDK's backend (the card-payment gateway the SDK's base URL names):
// OAuth2 log-in, the merchant's user data, named values, terminal and reader configuration,
// firmware, and payments (create, read, list, complete, capture, reverse, refund, receipts).
// It approves a well-formed payment up to the merchant's per-payment limit (amount_upper_limit)
// and declines one over it as the issuer would (code 61). State lives in data.payment.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PaymentBackendRoutes {

    private static final int TOKEN_LIFETIME_SECONDS = 3600;

    static void register(StubServer s) {
        JsonObject pay = s.data.getAsJsonObject("payment");
        JsonArray users = pay.getAsJsonArray("users");
        JsonObject terminals = pay.getAsJsonObject("terminals");
        JsonObject values = pay.getAsJsonObject("data");
        JsonArray payments = new JsonArray();
        JsonArray receipts = new JsonArray();
        pay.add("payments", payments);
        pay.add("receipts", receipts);
        Map<String, JsonObject> tokens = new java.util.concurrent.ConcurrentHashMap<>();

        s.on("oauth2/token", req -> {
            JsonObject user = find(users, "username", req.p("username"));
            if (!"password".equals(req.p("grant_type")) || isEmpty(req.p("client_id"))
                    || user == null || !user.get("password").getAsString().equals(req.p("password"))) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "invalid_grant");
                return StubServer.Resp.json(401, error);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            JsonObject out = new JsonObject();
            out.addProperty("access_token", token);
            out.addProperty("token_type", "bearer");
            out.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
            return out;
        });

        s.on("api/v3/user\\.json", req -> {
            JsonObject user = tokens.get(String.valueOf(req.p("access_token")));
            if (user == null) return unauthorized();
            if ("PUT".equals(req.method)) {
                String password = req.p("user[password]");
                if (isEmpty(password) || !password.equals(req.p("user[password_confirmation]"))) {
                    return validation("password", "-300", "Password and confirmation differ");
                }
                user.addProperty("password", password);
                return new JsonObject();
            }
            JsonObject out = new JsonObject();
            for (String key : new String[] {"id", "email", "external_id", "first_name", "last_name"}) {
                out.add(key, user.get(key));
            }
            out.add("merchant", user.get("merchant"));
            out.add("white_label_app", user.getAsJsonObject("merchant").get("white_label_app"));
            return out;
        });

        // The server's query map keeps one value a name, so of the repeated keys[] only one
        // arrives: when any key is asked, every value held is answered; with none (a session
        // refresh) nothing is.
        s.on("api/v3/data\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            return req.query.containsKey("keys[]") ? values : new JsonObject();
        });

        s.on("api/v3/device_configuration\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonObject conf = pay.getAsJsonObject("deviceConfiguration");
            JsonObject out = new JsonObject();
            out.addProperty("version", conf.get("version").getAsInt());
            out.addProperty("url", base(req) + "/payment/files/device_configuration.zip");
            return out;
        });

        s.on("api/v3/cnp_firmware_version\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonObject firmware = pay.getAsJsonObject("firmware");
            JsonObject out = new JsonObject();
            out.addProperty("version", firmware.get("version").getAsString());
            out.addProperty("url", base(req) + "/payment/files/firmware.zip");
            out.addProperty("terminal_type", req.p("terminal_type"));
            return out;
        });

        // The configuration archive holds the files of deviceConfiguration.files, the firmware
        // archive its one file.
        s.on("payment/files/(device_configuration|firmware)\\.zip", req -> {
            JsonObject files = "firmware".equals(req.groups.get(0))
                    ? pay.getAsJsonObject("firmware").getAsJsonObject("files")
                    : pay.getAsJsonObject("deviceConfiguration").getAsJsonObject("files");
            return new StubServer.Resp(200, "application/zip", zip(files));
        });

        s.on("api/v3/terminals/([^/]+)\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonObject terminal = terminals.getAsJsonObject(req.groups.get(0));
            if (terminal == null) return validation("base", "-300", "Unknown terminal " + req.groups.get(0));
            return terminal;
        });

        s.on("api/v3/payments/([^/]+)/(reverse|refund|capture)\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonObject payment = findPayment(payments, req.groups.get(0));
            if (payment == null) return notFound();
            String state = payment.get("state").getAsString();
            String action = req.groups.get(1);
            if ("reverse".equals(action) && ("approved".equals(state) || "authorized".equals(state))) {
                payment.addProperty("state", "reversed");
                payment.getAsJsonArray("reversals").add(operation(payment, req.p("note")));
                payment.add("last_reversal", last(payment.getAsJsonArray("reversals")));
                payment.addProperty("reversible", false);
            } else if ("refund".equals(action) && "approved".equals(state)) {
                payment.addProperty("state", "refunded");
                payment.getAsJsonArray("refunds").add(operation(payment, req.p("note")));
                payment.add("last_refund", last(payment.getAsJsonArray("refunds")));
                payment.addProperty("refundable", false);
            } else if ("capture".equals(action) && "authorized".equals(state)) {
                payment.addProperty("state", "approved");
                payment.addProperty("capturable", false);
            } else {
                payment.addProperty("technical_message", "Can't " + action + " a payment in state " + state);
            }
            return payment;
        });

        s.on("api/v3/payments/([^/]+)/send_(sms|email)_receipt\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonObject payment = findPayment(payments, req.groups.get(0));
            if (payment == null) return notFound();
            boolean sms = "sms".equals(req.groups.get(1));
            String to = sms ? req.p("phone_number") : req.p("email");
            if (sms && (to == null || !to.matches("\\+?[0-9]{10,15}"))) {
                return validation("base", "-400", "Invalid phone number");
            }
            if (!sms && (to == null || !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                return validation("base", "-402", "Invalid e-mail address");
            }
            String text = receiptText(payment);
            if (sms) {
                StubServer.sms(to, text);
            } else {
                System.out.println("[stub e-mail to " + to + "] " + text);
            }
            JsonObject receipt = new JsonObject();
            receipt.addProperty("payment", payment.get("unique_id").getAsString());
            receipt.addProperty(sms ? "phone_number" : "email", to);
            receipt.addProperty("text", text);
            receipts.add(receipt);
            return receipt;
        });

        s.on("api/v3/payments/search\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonArray out = new JsonArray();
            String state = req.p("state");
            for (JsonElement e : page(payments, req)) {
                if (state == null || state.equals(e.getAsJsonObject().get("state").getAsString())) out.add(e);
            }
            return out;
        });

        s.on("api/v3/payments/([^/]+)\\.json", req -> {
            if (tokens.get(String.valueOf(req.p("access_token"))) == null) return unauthorized();
            JsonObject payment = findPayment(payments, req.groups.get(0));
            if (payment == null) return notFound();
            if ("PUT".equals(req.method)) {
                // The transaction update: the card's certificate (and signature) complete it.
                Map<String, String> fields = fields(req);
                String certificate = fields.get("payment[cnp_transaction_certificate]");
                if (certificate != null) payment.addProperty("cnp_transaction_certificate", certificate);
                payment.addProperty("expects_tc", "1".equals(fields.get("payment[expects_tc]")));
                if (fields.containsKey("payment[signature]")) signature(req, payment);
            }
            return payment;
        });

        s.on("api/v3/payments\\.json", req -> {
            JsonObject user = tokens.get(String.valueOf(req.p("access_token")));
            if (user == null) return unauthorized();
            if (!"POST".equals(req.method)) return page(payments, req);
            Map<String, String> f = fields(req);
            long amount;
            try {
                amount = Long.parseLong(f.get("payment[amount]"));
            } catch (RuntimeException e) {
                amount = -1;
            }
            if (amount < 0 || isEmpty(f.get("payment[currency]"))) {
                return validation("amount", "-300", "Amount or currency missing");
            }
            JsonObject payment = newPayment(payments.size() + 1, amount, f, user);
            if (f.containsKey("payment[signature]")) signature(req, payment);
            payments.add(payment);
            return payment;
        });
    }

    /**
     * The merchant of a reader the shop backend assigned: its log-in is the reader's e-mail and
     * password, its name the shop's, and it gets ids of its own and a terminal under the reader's
     * serial; country, currency and card settings are those of the first merchant and its terminal.
     */
    static void addMerchant(JsonObject pay, JsonObject shop, JsonObject reader) {
        JsonArray users = pay.getAsJsonArray("users");
        JsonObject first = users.get(0).getAsJsonObject();
        JsonObject user = first.deepCopy();
        int id = first.get("id").getAsInt() + users.size();
        user.addProperty("id", id);
        user.add("username", reader.get("email"));
        user.add("email", reader.get("email"));
        user.add("password", reader.get("password"));
        user.addProperty("external_id", "MPOS-" + id);
        user.add("first_name", shop.get("name"));
        user.addProperty("last_name", "");
        JsonObject merchant = user.getAsJsonObject("merchant");
        int merchantId = first.getAsJsonObject("merchant").get("id").getAsInt() + users.size();
        String mid = String.format(Locale.US, "MID%012d", merchantId);
        String tid = String.format(Locale.US, "DRT%05d", users.size() + 1);
        merchant.addProperty("id", merchantId);
        merchant.add("name", shop.get("name"));
        merchant.addProperty("phone_number", "+91" + shop.get("mobileNo").getAsString());
        merchant.addProperty("cnp_merchant_identifier", mid);
        merchant.addProperty("terminal_id", tid);
        users.add(user);
        JsonObject terminals = pay.getAsJsonObject("terminals");
        JsonObject terminal = terminals.get(terminals.keySet().iterator().next()).getAsJsonObject().deepCopy();
        terminal.add("merchant_name", shop.get("name"));
        terminal.getAsJsonObject("application_mid").addProperty("default", mid);
        terminal.getAsJsonObject("application_tid").addProperty("default", tid);
        terminals.add(reader.get("serial").getAsString(), terminal);
    }

    /**
     * A payment built from the request's fields: approved, or rejected with response code 61
     * (exceeds amount limit) when over the merchant's limit. For a chip payment the answer carries
     * what the card needs: the response code (tag 8A) and issuer authentication data (tag 91),
     * computed from the card's cryptogram (tag 9F26) in the request's ICC data.
     */
    private static JsonObject newPayment(int id, long amount, Map<String, String> f, JsonObject user) {
        JsonObject merchant = user.getAsJsonObject("merchant");
        boolean declined = amount > merchant.getAsJsonObject("white_label_app").get("amount_upper_limit").getAsLong();
        String code = declined ? "61" : "00";
        long now = System.currentTimeMillis() / 1000L;
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        String uniqueId = f.get("payment[unique_id]");
        p.addProperty("unique_id", isEmpty(uniqueId) ? UUID.randomUUID().toString().replace("-", "") : uniqueId);
        p.addProperty("amount", amount);
        p.addProperty("currency", f.get("payment[currency]"));
        boolean authorizeOnly = "authorize".equals(f.get("payment[authorization_method]"));
        p.addProperty("state", declined ? "rejected" : authorizeOnly ? "authorized" : "approved");
        p.addProperty("authorization_method", authorizeOnly ? "authorize" : "");
        String type = f.get("payment[transaction_type]");
        p.addProperty("transaction_type", isEmpty(type) ? "card_payment" : type);
        p.addProperty("tip", parseLong(f.get("payment[tip]")));
        p.addProperty("tip_tax_rate", f.getOrDefault("payment[tip_tax_rate]", "0.0"));
        p.addProperty("service_charge_amount", parseLong(f.get("payment[service_charge_amount]")));
        p.addProperty("note", f.getOrDefault("payment[note]", ""));
        p.addProperty("card_holder_first_name", f.getOrDefault("payment[card_holder_first_name]", ""));
        p.addProperty("card_holder_last_name", f.getOrDefault("payment[card_holder_last_name]", ""));
        p.addProperty("card_number", mask(f.getOrDefault("payment[card_number]", "")));
        for (String key : new String[] {"cnp_application_id", "cnp_application_label", "cnp_entry_mode", "cnp_tvr",
                "cnp_tsi", "cnp_terminal_id", "cnp_merchant_id", "cnp_transaction_certificate", "terminal_serial_number"}) {
            if (f.containsKey("payment[" + key + "]")) p.addProperty(key, f.get("payment[" + key + "]"));
        }
        p.addProperty("country_code", merchant.getAsJsonObject("country").get("numeric").getAsInt());
        p.addProperty("expects_tc", "1".equals(f.get("payment[expects_tc]")));
        p.addProperty("reversible", true);
        p.addProperty("refundable", !authorizeOnly);
        p.addProperty("capturable", authorizeOnly);
        p.addProperty("created_at_utc", now);
        p.addProperty("processed_at_utc", now);
        p.addProperty("tx_number", id);
        p.addProperty("receipt_ready", true);
        p.addProperty("guwid", String.format(Locale.US, "C%019d", now * 1000 + id));
        p.addProperty("authorization_code", String.format(Locale.US, "%06d", (id * 7919 + now) % 1000000));
        p.addProperty("technical_message", declined ? "Exceeds the merchant's amount limit" : "");
        p.addProperty("merchant_id", merchant.get("id").getAsString());
        String iccData = f.get("payment[emv_icc_data]");
        p.addProperty("emvicc_data", isEmpty(iccData) ? "" : issuerData(iccData, code));
        JsonObject signature = new JsonObject();
        signature.add("url", null);
        p.add("signature", signature);
        JsonArray items = new JsonArray();
        String[] prices = listValues(f, "payment[items][][gross_price]");
        String[] quantities = listValues(f, "payment[items][][quantity]");
        String[] notes = listValues(f, "payment[items][][note]");
        String[] taxRates = listValues(f, "payment[items][][tax_rate]");
        for (int i = 0; i < prices.length; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("price", prices[i]);
            item.addProperty("quantity", i < quantities.length ? quantities[i] : "1");
            item.addProperty("note", i < notes.length ? notes[i] : "");
            item.addProperty("tax_rate", i < taxRates.length ? taxRates[i] : "0.0");
            items.add(item);
        }
        p.add("items", items);
        if (f.containsKey("payment[cashback_item][amount]")) {
            JsonObject cashBack = new JsonObject();
            cashBack.addProperty("amount", f.get("payment[cashback_item][amount]"));
            cashBack.addProperty("note", f.get("payment[cashback_item][note]"));
            p.add("cashback_item", cashBack);
        }
        p.add("reversals", new JsonArray());
        p.add("refunds", new JsonArray());
        return p;
    }

    /**
     * Tag 8A, the response code as ASCII ("00" approved), and tag 91: the first 8 bytes of SHA-256
     * over the card's cryptogram and the response code, followed by the response code.
     */
    static String issuerData(String iccDataHex, String code) {
        byte[] cryptogram = findTag(hexToBytes(iccDataHex), 0x9F26);
        byte[] arc = code.getBytes(StandardCharsets.US_ASCII);
        StringBuilder out = new StringBuilder("8A02").append(hex(arc));
        if (cryptogram != null) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(cryptogram);
                sha.update(arc);
                byte[] arpc = java.util.Arrays.copyOf(sha.digest(), 8);
                out.append("910A").append(hex(arpc)).append(hex(arc));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString().toUpperCase(Locale.US);
    }

    /**
     * The value of a tag in BER-TLV data (tags of one or two bytes, lengths up to 0x82 form), or
     * null.
     */
    private static byte[] findTag(byte[] data, int wanted) {
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F && i < data.length) tag = (tag << 8) | (data[i++] & 0xFF);
            if (i >= data.length) return null;
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) len = (len << 8) | (data[i++] & 0xFF);
            }
            if (i + len > data.length) return null;
            if (tag == wanted) return java.util.Arrays.copyOfRange(data, i, i + len);
            i += len;
        }
        return null;
    }

    private static JsonObject operation(JsonObject payment, String note) {
        JsonObject op = new JsonObject();
        op.addProperty("amount", payment.get("amount").getAsLong());
        op.addProperty("note", note == null ? "" : note);
        op.addProperty("created_at", System.currentTimeMillis() / 1000L);
        op.addProperty("triggered_by", "merchant");
        op.addProperty("state", "approved");
        op.addProperty("technical_message", "");
        return op;
    }

    private static JsonElement last(JsonArray array) {
        return array.get(array.size() - 1);
    }

    private static String receiptText(JsonObject payment) {
        long amount = payment.get("amount").getAsLong();
        return String.format(Locale.US, "Receipt %d: %s %d.%02d %s, card %s, auth %s", payment.get("tx_number").getAsInt(),
                payment.get("currency").getAsString(), amount / 100, amount % 100, payment.get("state").getAsString(),
                payment.get("card_number").getAsString(), payment.get("authorization_code").getAsString());
    }

    private static void signature(StubServer.Req req, JsonObject payment) {
        JsonObject signature = new JsonObject();
        signature.addProperty("url", base(req) + "/payment/signatures/" + payment.get("unique_id").getAsString() + ".png");
        payment.add("signature", signature);
    }

    /**
     * Newest first; page (from 1) and per_page, since_timestamp and until_timestamp (seconds).
     */
    private static JsonArray page(JsonArray payments, StubServer.Req req) {
        int page = (int) Math.max(1, parseLong(req.p("page")));
        long perPage = parseLong(req.p("per_page"));
        if (perPage <= 0) perPage = 20;
        long since = parseLong(req.p("since_timestamp"));
        long until = req.p("until_timestamp") == null ? Long.MAX_VALUE : parseLong(req.p("until_timestamp"));
        JsonArray matching = new JsonArray();
        for (int i = payments.size() - 1; i >= 0; i--) {
            long created = payments.get(i).getAsJsonObject().get("created_at_utc").getAsLong();
            if (created >= since && created <= until) matching.add(payments.get(i));
        }
        JsonArray out = new JsonArray();
        for (long i = (page - 1) * perPage; i < Math.min(matching.size(), page * perPage); i++) {
            out.add(matching.get((int) i));
        }
        return out;
    }

    private static JsonObject findPayment(JsonArray payments, String id) {
        for (JsonElement e : payments) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("unique_id").getAsString().equals(id) || p.get("id").getAsString().equals(id)) return p;
        }
        return null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value != null && value.equalsIgnoreCase(e.getAsJsonObject().get(key).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The request's form fields: multipart parts, else url-encoded form, else query.
     */
    static Map<String, String> fields(StubServer.Req req) {
        String type = req.headers.getOrDefault("content-type", "");
        Map<String, String> out = new LinkedHashMap<>();
        int b = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && b >= 0) {
            String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            for (String part : req.body.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!m.find()) continue;
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                String name = m.group(1);
                // repeated names (the items) are kept together, separated by a NUL character
                out.merge(name, value, (a, c) -> a + "\u0000" + c);
            }
            return out;
        }
        out.putAll(req.query);
        out.putAll(req.form);
        return out;
    }

    private static String[] listValues(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? new String[0] : v.split("\u0000", -1);
    }

    private static byte[] zip(JsonObject files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String base(StubServer.Req req) {
        return "http://" + req.headers.getOrDefault("host", "127.0.0.1");
    }

    private static String mask(String card) {
        if (card.length() < 10) return card;
        StringBuilder sb = new StringBuilder(card.substring(0, 6));
        for (int i = 6; i < card.length() - 4; i++) sb.append('*');
        return sb.append(card.substring(card.length() - 4)).toString();
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static StubServer.Resp unauthorized() {
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_token");
        return StubServer.Resp.json(401, error);
    }

    private static StubServer.Resp notFound() {
        JsonObject error = new JsonObject();
        error.addProperty("error", "not_found");
        return StubServer.Resp.json(404, error);
    }

    /**
     * A 422 reply in the backend's error form: errors by field, each with a code and a text.
     */
    private static StubServer.Resp validation(String field, String code, String body) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("body", body);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject errors = new JsonObject();
        errors.add(field, list);
        JsonObject out = new JsonObject();
        out.add("errors", errors);
        return StubServer.Resp.json(422, out);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
