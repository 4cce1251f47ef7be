// Stand-in for the shop backend's dashboard services: vendor products and their field validators,
// bill lookup, policy quotations (a premium from the seed's rates), purchases (debiting the basket;
// a policy purchase issues the quoted policy, whose document it serves), balance transfer requests
// to the parent and their list, distributor-to-retailer (secondary) transfers with balances and
// history, promotional apps, the logo archive and the contact page. Vendors, products, validators
// and premium rates live in data.dash; baskets in data.account.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DashRoutes {

    private final StubServer s;
    private final JsonObject dash;
    private final JsonArray users;
    private int nextRef = 5001;

    private DashRoutes(StubServer s) {
        this.s = s;
        this.dash = s.data.getAsJsonObject("dash");
        this.users = s.data.getAsJsonObject("account").getAsJsonArray("users");
        dash.add("purchases", new JsonArray());
        dash.add("quotations", new JsonArray());
        dash.add("transfers", new JsonArray());
        dash.add("secondary", new JsonArray());
    }

    static void register(StubServer s) {
        DashRoutes d = new DashRoutes(s);
        s.on("customer/customerproducts", d::customerProducts);
        s.on("customer/verify", d::verify);
        s.on("customer/PurchaseProduct", d::purchase);
        s.on("policy/([A-Z0-9-]+)\\.pdf", d::policyDocument);
        s.on("customer/Transfer/Request", d::transferRequest);
        s.on("customer/Transfer/List", d::transferList);
        s.on("customer/GetRetailerInfoForSecondry", d::retailers);
        s.on("Distributer/QuickTransfer", d::quickTransfer);
        s.on("Distributer/GetDistributorBalance", d::distributorBalance);
        s.on("Distributer/GetCustPrimarySecondryDetails", d::secondaryHistory);
        s.on("customer/GetPromotionalApps", d::promotionalApps);
        s.on("apps/icons/([a-z]+)\\.png", req -> png(req.groups.get(0).hashCode() | 0xFF000000, 48));
        s.on("logos_([0-9]+)\\.zip", d::logoArchive);
        s.on("ProductInfo/ContactUs/AndroidContactsUs\\.html", d::contactPage);
    }

    // ---------------------------------------------------------------------------------------------
    // Purchases

    /** The vendor's products, once for each of the user's baskets, with their validators. */
    private Object customerProducts(StubServer.Req req) {
        String vendorId = req.p("vendorId");
        JsonArray mine = byVendor(vendorId);
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        if (mine.size() == 0) return AccountRoutes.failure(400, "No products for this vendor");
        JsonArray products = new JsonArray();
        JsonArray validators = new JsonArray();
        for (JsonElement b : user.getAsJsonArray("baskets")) {
            JsonObject basket = b.getAsJsonObject();
            for (JsonElement e : mine) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.add("basketId", basket.get("basketId"));
                p.add("basketName", basket.get("basketName"));
                p.add("cbid", basket.get("basketId"));
                products.add(p);
            }
        }
        for (JsonElement e : mine) {
            int key = validatorKey(e.getAsJsonObject());
            for (JsonElement v : dash.getAsJsonArray("validators")) {
                if (v.getAsJsonObject().get("productId").getAsInt() == key && !validators.contains(v)) validators.add(v);
            }
        }
        Map<String, Object> out = AccountRoutes.success("Products");
        out.put("listProducts", products);
        out.put("listValidators", validators);
        return out;
    }

    /** Quotes a policy product's premium; otherwise looks up the bill for the consumer number among the parameters. */
    private Object verify(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject product = product(req.p("productId"));
        if (product == null) return AccountRoutes.failure(400, "Unknown product");
        Map<String, String> params = parameters(req.p("parameters"));
        String invalid = invalidParameter(product, params);
        if (invalid != null) return AccountRoutes.failure(400, invalid);
        if (rate(product, 0) != null) return quotation(user, product, params);
        for (JsonElement e : dash.getAsJsonArray("bills")) {
            JsonObject bill = e.getAsJsonObject();
            if (bill.get("vendorId").getAsInt() == product.get("vendorId").getAsInt()
                    && params.containsValue(bill.get("consumer").getAsString())) {
                return AccountRoutes.success("Consumer " + bill.get("consumer").getAsString() + ": "
                        + bill.get("name").getAsString() + ", amount due Rs. " + bill.get("due").getAsString());
            }
        }
        return AccountRoutes.failure(400, "No bill found for this consumer number");
    }

    /** Checks the product, its category and fields (for a policy, its open quotation), then debits the basket. */
    private Object purchase(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject product = product(req.p("productId"));
        if (product == null || !product.get("vendorId").getAsString().equals(req.p("vendorId"))) {
            return AccountRoutes.failure(400, "Unknown product for this vendor");
        }
        if (!product.get("productCategoryId").getAsString().equals(req.p("categoryType"))) {
            return AccountRoutes.failure(400, "The category does not match the product");
        }
        JsonObject basket = basket(user, req.p("basketId"));
        if (basket == null) return AccountRoutes.failure(400, "Unknown basket");
        Map<String, String> params = parameters(req.p("parameters"));
        boolean policy = rate(product, 0) != null;
        JsonObject quote = policy ? openQuotation(user, product, params) : null;
        if (policy && quote == null) return AccountRoutes.failure(400, "No open quotation for this premium, please verify again");
        String invalid = quote != null ? null : invalidParameter(product, params);
        if (invalid != null) return AccountRoutes.failure(400, invalid);
        double amount = quote != null ? quote.get("premium").getAsDouble()
                : Double.parseDouble(params.containsKey("Amount") ? params.get("Amount") : product.get("price").getAsString());
        if (amount <= 0) return AccountRoutes.failure(400, "Invalid amount");
        double balance = basket.get("balance").getAsDouble();
        if (amount > balance) return AccountRoutes.failure(400, "Insufficient balance in " + basket.get("basketName").getAsString());
        basket.addProperty("balance", balance - amount);
        int ref = nextRef++;
        JsonObject purchase = new JsonObject();
        purchase.addProperty("ref", ref);
        purchase.addProperty("userId", user.get("userId").getAsInt());
        purchase.add("basketId", basket.get("basketId"));
        purchase.add("productId", product.get("productId"));
        purchase.addProperty("parameters", req.p("parameters"));
        purchase.addProperty("amount", amount);
        dash.getAsJsonArray("purchases").add(purchase);
        if (quote != null) {
            // the answer's message is the link of the policy document
            quote.addProperty("policyNo", "PA-" + ref);
            purchase.addProperty("policyNo", "PA-" + ref);
            return AccountRoutes.success(s.url() + "/policy/PA-" + ref + ".pdf");
        }
        Map<String, Object> out = AccountRoutes.success(product.get("productName").getAsString() + " of Rs. " + amount
                + " done, reference " + ref + ". Balance Rs. " + basket.get("balance").getAsDouble());
        out.put("balance", basket.get("balance").getAsString());
        return out;
    }

    /**
     * A quotation for the policy the fields describe, recorded for the user; its premium is the sum
     * insured times the rate of the insured's age band. The message is comma-separated Name:value pairs.
     */
    private Object quotation(JsonObject user, JsonObject product, Map<String, String> params) {
        JsonObject rate = rate(product, Integer.parseInt(params.get("Age of Insured")));
        if (rate == null) return AccountRoutes.failure(400, "No plan for this age");
        long sum = Long.parseLong(params.get("Sum Insured"));
        JsonObject quote = new JsonObject();
        quote.addProperty("number", "QT-" + nextRef++);
        quote.addProperty("userId", user.get("userId").getAsInt());
        quote.add("productId", product.get("productId"));
        quote.addProperty("premium", Math.round(sum * rate.get("perThousand").getAsDouble() / 1000));
        quote.addProperty("sumInsured", sum);
        quote.addProperty("insured", params.get("Name of Insured"));
        quote.addProperty("age", params.get("Age of Insured"));
        dash.getAsJsonArray("quotations").add(quote);
        return AccountRoutes.success("QuotationNumber:" + quote.get("number").getAsString() + ", PremiumAmt:"
                + quote.get("premium").getAsLong() + ", SumInsured:" + sum + ", Insured:" + params.get("Name of Insured"));
    }

    /** The user's quotation for the product named by QuotationNumber, with that PremiumAmt and no policy yet; or null. */
    private JsonObject openQuotation(JsonObject user, JsonObject product, Map<String, String> params) {
        for (JsonElement e : dash.getAsJsonArray("quotations")) {
            JsonObject q = e.getAsJsonObject();
            if (q.get("number").getAsString().equals(params.get("QuotationNumber")) && !q.has("policyNo")
                    && q.get("userId").equals(user.get("userId")) && q.get("productId").equals(product.get("productId"))
                    && q.get("premium").getAsString().equals(params.get("PremiumAmt"))) {
                return q;
            }
        }
        return null;
    }

    /** The document of an issued policy. */
    private Object policyDocument(StubServer.Req req) {
        for (JsonElement e : dash.getAsJsonArray("quotations")) {
            JsonObject q = e.getAsJsonObject();
            if (q.has("policyNo") && q.get("policyNo").getAsString().equals(req.groups.get(0))) {
                return new StubServer.Resp(200, "application/pdf", InsuranceRoutes.pdf("Personal accident policy "
                        + req.groups.get(0) + " for " + q.get("insured").getAsString() + ", age " + q.get("age").getAsString()
                        + ", sum insured Rs " + q.get("sumInsured").getAsLong() + ", premium Rs " + q.get("premium").getAsLong()));
            }
        }
        return StubServer.Resp.text(404, "no policy " + req.groups.get(0));
    }

    // ---------------------------------------------------------------------------------------------
    // Transfer requests to the parent

    private Object transferRequest(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        String parentId = req.p("ParentID");
        JsonObject basket = null;
        for (JsonElement b : user.getAsJsonArray("baskets")) {
            if (b.getAsJsonObject().get("parentID").getAsString().equals(parentId)) basket = b.getAsJsonObject();
        }
        JsonObject parent = userById(parentId);
        if (basket == null || parent == null) return AccountRoutes.failure(400, "No parent for this basket");
        double amount;
        try {
            amount = Double.parseDouble(req.p("amount"));
        } catch (RuntimeException e) {
            return AccountRoutes.failure(400, "Invalid amount");
        }
        if (amount <= 0 || amount != Math.floor(amount)) return AccountRoutes.failure(400, "Invalid amount");
        JsonObject transfer = new JsonObject();
        transfer.addProperty("userId", user.get("userId").getAsInt());
        transfer.addProperty("ParentName", parent.get("name").getAsString());
        transfer.addProperty("amount", (long) amount);
        transfer.addProperty("dated", utc(new Date()));
        transfer.add("cbid", basket.get("basketId"));
        transfer.add("basketid", basket.get("basketId"));
        dash.getAsJsonArray("transfers").add(transfer);
        StubServer.sms(parent.get("mobileNo").getAsString(), user.get("name").getAsString()
                + " requests a transfer of Rs. " + (long) amount);
        return AccountRoutes.success("Your request for Rs. " + (long) amount + " was sent to "
                + parent.get("name").getAsString());
    }

    /** The user's requests, newest first. */
    private Object transferList(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonArray items = new JsonArray();
        JsonArray all = dash.getAsJsonArray("transfers");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getAsJsonObject().get("userId").getAsInt() == user.get("userId").getAsInt()) items.add(all.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        Map<String, Object> out = AccountRoutes.success("Transfers");
        out.put("data", data);
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Distributor to retailer (secondary) transfers

    /** The retailers whose basket has this distributor as parent. */
    private Object retailers(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject basket = basket(user, req.p("basketId"));
        if (basket == null || basket.get("parentID").getAsInt() != 0) return AccountRoutes.failure(400, "Not a distributor basket");
        JsonArray retailers = new JsonArray();
        for (JsonElement u : users) {
            JsonObject retailer = u.getAsJsonObject();
            JsonObject child = childBasket(retailer, user);
            if (child == null) continue;
            JsonObject r = new JsonObject();
            r.add("customerId", retailer.get("userId"));
            JsonObject person = person(retailer.get("userId").getAsInt());
            r.addProperty("firstName", person == null ? retailer.get("name").getAsString() : person.get("firstName").getAsString());
            r.addProperty("lastName", person == null ? "" : person.get("lastName").getAsString());
            r.add("retailerMobile", retailer.get("mobileNo"));
            r.addProperty("balance", child.get("balance").getAsString());
            r.add("company", retailer.get("name"));
            r.add("cbid", child.get("basketId"));
            r.add("basketId", child.get("basketId"));
            retailers.add(r);
        }
        Map<String, Object> out = AccountRoutes.success("Retailers");
        out.put("listRetailersForSecondry", retailers);
        return out;
    }

    /** Moves the amount from the distributor's basket to the retailer's; the answer is plain text. */
    private Object quickTransfer(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.Resp.text(401, "\"Your session has expired\"");
        JsonObject from = basket(user, req.p("basketID"));
        JsonObject retailer = userById(req.p("toCustomerID"));
        JsonObject to = retailer == null ? null : childBasket(retailer, user);
        if (from == null || from.get("parentID").getAsInt() != 0 || to == null) {
            return StubServer.Resp.text(400, "Unknown retailer");
        }
        long amount;
        try {
            amount = Long.parseLong(req.p("balance"));
        } catch (RuntimeException e) {
            return StubServer.Resp.text(400, "Invalid amount");
        }
        double opening = from.get("balance").getAsDouble();
        if (amount <= 0) return StubServer.Resp.text(400, "Invalid amount");
        if (amount > opening) return StubServer.Resp.text(402, "Insufficient Balance");
        from.addProperty("balance", opening - amount);
        to.addProperty("balance", to.get("balance").getAsDouble() + amount);
        JsonObject entry = new JsonObject();
        entry.add("basketId", from.get("basketId"));
        entry.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        entry.addProperty("openingBalance", String.valueOf(opening));
        entry.addProperty("transactionDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        entry.addProperty("creditAmt", "0");
        entry.addProperty("debitAmt", String.valueOf(amount));
        entry.addProperty("transMedium", "App");
        entry.add("fromCustomer", user.get("name"));
        entry.add("toCustomer", retailer.get("name"));
        entry.addProperty("closingBalance", String.valueOf(from.get("balance").getAsDouble()));
        dash.getAsJsonArray("secondary").add(entry);
        return StubServer.Resp.text(200, "Rs. " + amount + " transferred to " + retailer.get("name").getAsString()
                + ". Your balance is Rs. " + from.get("balance").getAsDouble());
    }

    private Object distributorBalance(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject basket = basket(user, req.p("basketId"));
        if (basket == null) return AccountRoutes.failure(400, "Unknown basket");
        Map<String, Object> out = AccountRoutes.success("Balance");
        out.put("balance", basket.get("balance").getAsString());
        return out;
    }

    /** The basket's secondary transfers from fromDate to toDate (yyyy-MM-dd, both included). */
    private Object secondaryHistory(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user == null) return StubServer.unauthorized();
        String from = req.p("fromDate");
        String to = req.p("toDate");
        if (from == null || to == null || from.compareTo(to) > 0) return AccountRoutes.failure(400, "Invalid date range");
        JsonObject basket = basket(user, req.p("basketId"));
        if (basket == null) return AccountRoutes.failure(400, "Unknown basket");
        JsonArray details = new JsonArray();
        for (JsonElement e : dash.getAsJsonArray("secondary")) {
            JsonObject entry = e.getAsJsonObject();
            String date = entry.get("date").getAsString();
            if (entry.get("basketId").equals(basket.get("basketId")) && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                details.add(entry);
            }
        }
        Map<String, Object> out = AccountRoutes.success("History");
        out.put("listPrimarySecondryDetails", details);
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Apps, logos, pages

    private Object promotionalApps(StubServer.Req req) {
        if (s.user(req) == null) return StubServer.unauthorized();
        Map<String, Object> out = AccountRoutes.success("Apps");
        out.put("appList", dash.get("apps"));
        return out;
    }

    /** A zip of one square logo per vendor, in the vendor's colour, for a width bucket. */
    private Object logoArchive(StubServer.Req req) throws IOException {
        int size = Integer.parseInt(req.groups.get(0)) / 6;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement e : dash.getAsJsonArray("vendors")) {
                JsonObject vendor = e.getAsJsonObject();
                String icon = vendor.get("icon").getAsString();
                zip.putNextEntry(new ZipEntry(icon.substring(icon.indexOf('/') + 1)));
                zip.write(png(Color.decode(vendor.get("categoryColor").getAsString()).getRGB(), size).body);
                zip.closeEntry();
            }
        }
        return new StubServer.Resp(200, "application/zip", bytes.toByteArray());
    }

    private Object contactPage(StubServer.Req req) {
        JsonObject support = dash.getAsJsonObject("support");
        String html = "<html><body><h2>Contact us</h2><p>Phone: " + support.get("phone").getAsString()
                + "</p><p>Email: " + support.get("email").getAsString() + "</p><p>Hours: "
                + support.get("hours").getAsString() + "</p></body></html>";
        return new StubServer.Resp(200, "text/html", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static StubServer.Resp png(int argb, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) image.setRGB(x, y, argb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StubServer.Resp(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------------------------------------

    private JsonArray byVendor(String vendorId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : dash.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("vendorId").getAsString().equals(vendorId)) list.add(e);
        }
        return list;
    }

    private JsonObject product(String productId) {
        for (JsonElement e : dash.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("productId").getAsString().equals(productId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The product's premium rate for the first age band reaching this age (age 0: any band); null if none. */
    private JsonObject rate(JsonObject product, int age) {
        for (JsonElement e : dash.getAsJsonArray("premiumRates")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("productId").equals(product.get("productId")) && age <= r.get("maxAge").getAsInt()) return r;
        }
        return null;
    }

    /** The app files the validators of a category 2 (DTH) product under product id 0. */
    private static int validatorKey(JsonObject product) {
        return product.get("productCategoryId").getAsInt() == 2 ? 0 : product.get("productId").getAsInt();
    }

    /** The first field that its validator's pattern refuses, as the validator's message; null if none. */
    private String invalidParameter(JsonObject product, Map<String, String> params) {
        for (JsonElement e : dash.getAsJsonArray("validators")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("productId").getAsInt() != validatorKey(product) || v.get("inputType").getAsInt() != 1) continue;
            String value = params.get(v.get("lableName").getAsString());
            if (value == null || !Pattern.matches(v.get("regex").getAsString(), value)) return v.get("message").getAsString();
        }
        return null;
    }

    /** "Label:value|Label:value" as a map. */
    private static Map<String, String> parameters(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) return map;
        for (String pair : text.split("\\|")) {
            int i = pair.indexOf(':');
            if (i > 0) map.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return map;
    }

    private static JsonObject basket(JsonObject user, String basketId) {
        try {
            return StubServer.basket(user, Integer.parseInt(basketId));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The retailer's basket whose parent is this distributor, or null. */
    private static JsonObject childBasket(JsonObject retailer, JsonObject distributor) {
        for (JsonElement b : retailer.getAsJsonArray("baskets")) {
            if (b.getAsJsonObject().get("parentID").getAsInt() == distributor.get("userId").getAsInt()) return b.getAsJsonObject();
        }
        return null;
    }

    private JsonObject userById(String userId) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("userId").getAsString().equals(userId)) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject person(int userId) {
        for (JsonElement p : dash.getAsJsonArray("people")) {
            if (p.getAsJsonObject().get("userId").getAsInt() == userId) return p.getAsJsonObject();
        }
        return null;
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
