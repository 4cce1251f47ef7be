// Stand-in for the insurance part of the shop backend: the motor-insurance service (vehicle
// look-up, insurers, no-claim bonus, premium quote, policy issue and its signed download) and the
// shopkeeper-policy call-back service, plus the product-information pages shown in dialogs.
// Every answer is worked out from the request and the seed data under "insurance".
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class InsuranceRoutes {

    private final StubServer server;
    private final JsonObject seed;
    /** Premium quotes by transaction id; issued policies by policy number. */
    private final Map<String, JsonObject> quotes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> policies = new ConcurrentHashMap<>();
    /** Pending call-back requests: "customer/product". */
    private final Set<String> callBacks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sequence = new AtomicInteger(1);
    private final byte[] signingKey = new byte[32];

    private InsuranceRoutes(StubServer server) {
        this.server = server;
        this.seed = server.data.getAsJsonObject("insurance");
        new SecureRandom().nextBytes(signingKey);
    }

    static void register(StubServer s) {
        InsuranceRoutes r = new InsuranceRoutes(s);
        s.on("customer/GetVehicleDetails", r::vehicleDetails);
        s.on("customer/GetInsuranceCompanies", r::insuranceCompanies);
        s.on("customer/CalculatePreviousNCBForBajaj", r::previousNcb);
        s.on("customer/CalculateNCBForBajaj", r::currentNcb);
        s.on("customer/CalculatePremiumForBajaj", r::premium);
        s.on("customer/GenerateBajajInsurancePolicy", r::issuePolicy);
        s.on("customer/GetBajajPolicyDownloadUrl", r::downloadUrl);
        s.on("policies/([A-Za-z0-9-]+)\\.pdf", r::policyDocument);
        s.on("MarketSupportService\\.asmx/ShopkeeperPolicyCallBackRequest", r::callBack);
        s.on("ProductInfo/(?:TI|BajajTI|ShopkeeperP)/([A-Za-z_]+\\.html)", r::page);
        s.on("V1\\.6/(LVGI_AD_PD\\.html)", r::page);
    }

    // --- vehicle look-up -------------------------------------------------------------------

    private Object vehicleDetails(StubServer.Req req) {
        if (server.user(req) == null) return StubServer.unauthorized();
        JsonObject out = success();
        JsonArray vehicles = new JsonArray();
        if ("1".equals(req.p("stepNo"))) {
            Set<String> makes = new LinkedHashSet<>();
            for (JsonElement e : seed.getAsJsonArray("vehicles")) {
                JsonObject v = e.getAsJsonObject();
                if (makes.add(str(v, "vehicleMakeCode"))) {
                    JsonObject make = new JsonObject();
                    make.addProperty("vehicleMake", str(v, "vehicleMake"));
                    make.addProperty("vehicleMakeCode", str(v, "vehicleMakeCode"));
                    vehicles.add(make);
                }
            }
            out.add("fieldValidatorList", validators());
        } else if ("2".equals(req.p("stepNo"))) {
            String makeCode = str(request(req).getAsJsonObject("vehicleDetail"), "vehicleMakeCode");
            for (JsonElement e : seed.getAsJsonArray("vehicles")) {
                if (str(e.getAsJsonObject(), "vehicleMakeCode").equals(makeCode)) {
                    JsonObject v = e.getAsJsonObject().deepCopy();
                    v.remove("exShowroom");
                    vehicles.add(v);
                }
            }
            if (vehicles.size() == 0) return failure("Unknown vehicle make");
            out.add("cityList", seed.getAsJsonArray("cities"));
            JsonArray years = new JsonArray();
            int year = Calendar.getInstance().get(Calendar.YEAR);
            for (int i = 0; i <= seed.get("vehicleAgeYears").getAsInt(); i++) years.add(Integer.toString(year - i));
            out.add("manufacturingYear", years);
        } else {
            return failure("Unknown step");
        }
        out.add("vehicleList", vehicles);
        return out;
    }

    /** The field validators; a date field's regex is its range "min~max" (yyyy-MM-dd) from today. */
    private JsonArray validators() {
        JsonArray list = new JsonArray();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        for (JsonElement e : seed.getAsJsonArray("validators")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            if (v.has("days")) {
                JsonArray days = v.remove("days").getAsJsonArray();
                v.addProperty("regex", iso.format(daysFromToday(days.get(0).getAsInt())) + "~"
                        + iso.format(daysFromToday(days.get(1).getAsInt())));
            }
            list.add(v);
        }
        return list;
    }

    private String regex(int id) {
        return str(seed.getAsJsonArray("validators").get(id).getAsJsonObject(), "regex");
    }

    private String validatorMessage(int id) {
        return str(seed.getAsJsonArray("validators").get(id).getAsJsonObject(), "errorMessage");
    }

    // --- existing policy and no-claim bonus ------------------------------------------------

    private Object insuranceCompanies(StubServer.Req req) {
        if (server.user(req) == null) return StubServer.unauthorized();
        JsonObject out = success();
        out.add("insCompanyList", seed.getAsJsonArray("insurers"));
        return out;
    }

    /**
     * The bonus the previous policy may have carried: one slab for each claim-free year the
     * vehicle had before that policy began (its age less the policy's tenure), up to the top slab.
     */
    private Object previousNcb(StubServer.Req req) {
        if (server.user(req) == null) return StubServer.unauthorized();
        int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(req.p("vehicleManufacturingYear"));
        int tenure = Integer.parseInt(req.p("tenureCurrentPolicy"));
        JsonArray slabs = seed.getAsJsonArray("ncbSlabs");
        int top = Math.max(0, Math.min(age - tenure, slabs.size() - 1));
        JsonArray options = new JsonArray();
        for (int i = 0; i <= top; i++) options.add(slabs.get(i));
        JsonObject out = success();
        out.add("previousNCB", options);
        return out;
    }

    /**
     * The bonus for the new policy: the previous bonus raised one slab per claim-free year of the
     * previous policy, none after a claim or when it expired more than the grace period ago.
     */
    private Object currentNcb(StubServer.Req req) {
        if (server.user(req) == null) return StubServer.unauthorized();
        JsonArray slabs = seed.getAsJsonArray("ncbSlabs");
        int index = -1;
        for (int i = 0; i < slabs.size(); i++) {
            if (slabs.get(i).getAsString().equals(req.p("previousNCB"))) index = i;
        }
        if (index < 0) return failure("Unknown previous NCB");
        Date expiry = parseDate(req.p("expiryDate"));
        if (expiry == null) return failure("Invalid expiry date");
        long daysExpired = (System.currentTimeMillis() - expiry.getTime()) / 86400000L;
        String ncb;
        if (!"0".equals(req.p("claimStatus")) || daysExpired > seed.get("ncbGraceDays").getAsInt()) {
            ncb = slabs.get(0).getAsString();
        } else {
            int tenure = Integer.parseInt(req.p("tenureCurrentPolicy"));
            ncb = slabs.get(Math.min(index + tenure, slabs.size() - 1)).getAsString();
        }
        JsonObject out = success();
        out.addProperty("currentNCB", ncb);
        return out;
    }

    // --- premium ---------------------------------------------------------------------------

    private Object premium(StubServer.Req req) {
        JsonObject user = server.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject premiumRequest = request(req).getAsJsonObject("premiumRequest");
        JsonObject policy = premiumRequest.getAsJsonObject("pWeoMotPolicyIn_inout");

        JsonObject vehicle = find(seed.getAsJsonArray("vehicles"), "vehicleCode", str(premiumRequest, "pVehicleCode"));
        if (vehicle == null) return failure("Unknown vehicle");
        JsonObject city = find(seed.getAsJsonArray("cities"), "city", str(premiumRequest, "pCity"));
        if (city == null) return failure("Unknown registration city");
        String registrationNo = str(policy, "registrationNo");
        if (registrationNo == null || !Pattern.matches(regex(0), registrationNo)) return failure(validatorMessage(0));
        Date registered = parseDate(str(policy, "registrationDate"));
        if (registered == null) return failure("Invalid registration date");

        // insured value: the ex-showroom price less the depreciation for the vehicle's age
        double ageYears = (System.currentTimeMillis() - registered.getTime()) / (86400000.0 * 365.25);
        double depreciation = 0;
        for (JsonElement e : seed.getAsJsonArray("depreciation")) {
            if (ageYears < e.getAsJsonArray().get(0).getAsDouble()) {
                depreciation = e.getAsJsonArray().get(1).getAsDouble();
                break;
            }
        }
        int idv = (int) Math.round(vehicle.get("exShowroom").getAsDouble() * (100 - depreciation) / 100);

        int cc = Integer.parseInt(str(vehicle, "cubicCapacity"));
        double odRate = bracket(seed.getAsJsonArray("odRates"), cc).get(str(city, "zone")).getAsDouble();
        int od = (int) Math.round(idv * odRate / 100);
        String ncbText = str(policy, "ncb");
        int ncbPercent = ncbText == null ? 0 : Integer.parseInt(ncbText);
        boolean knownSlab = false;
        for (JsonElement slab : seed.getAsJsonArray("ncbSlabs")) knownSlab |= slab.getAsInt() == ncbPercent;
        if (!knownSlab) return failure("Invalid NCB");
        int ncbAmount = (int) Math.round(od * ncbPercent / 100.0);
        int act = bracket(seed.getAsJsonArray("actPremium"), cc).get("act").getAsInt();

        JsonArray summary = new JsonArray();
        summary.add(summaryLine("OD", "OD", "Basic own damage", od, 0));
        if (ncbAmount > 0) summary.add(summaryLine("NCB", "OD", "No claim bonus " + ncbPercent + "%", -ncbAmount, 0));
        summary.add(summaryLine("ACT", "ACT", "Basic third party liability", 0, act));
        StringBuilder cover = new StringBuilder();
        cover.append("Own damage: Rs ").append(od).append('\n');
        if (ncbAmount > 0) cover.append("No claim bonus (").append(ncbPercent).append("%): Rs -").append(ncbAmount).append('\n');
        cover.append("Third party liability: Rs ").append(act).append('\n');
        int addOnPremium = 0;
        JsonObject addOnList = premiumRequest.getAsJsonObject("paddoncoverList_inout");
        if (addOnList != null && addOnList.has("objWeoMotGenParamUser")) {
            for (JsonElement e : addOnList.getAsJsonArray("objWeoMotGenParamUser")) {
                String ref = str(e.getAsJsonObject(), "paramRef");
                if (ref == null) continue;
                JsonObject addOn = seed.getAsJsonObject("addOns").getAsJsonObject(ref);
                if (addOn == null) return failure("Unknown add-on cover " + ref);
                addOnPremium += addOn.get("act").getAsInt();
                summary.add(summaryLine(ref, "ACT", str(addOn, "paramDesc"), 0, addOn.get("act").getAsInt()));
                cover.append(str(addOn, "paramDesc")).append(": Rs ").append(addOn.get("act").getAsInt()).append('\n');
            }
        }
        cover.append('\n');

        int odNet = od - ncbAmount;
        int actTotal = act + addOnPremium;
        int net = odNet + actTotal;
        JsonObject taxes = seed.getAsJsonObject("taxes");
        double serviceTax = round2(net * taxes.get("serviceTax").getAsDouble() / 100);
        double sbc = round2(net * taxes.get("swachhBharatCess").getAsDouble() / 100);
        double kkc = round2(net * taxes.get("krishiKalyanCess").getAsDouble() / 100);
        int finalPremium = (int) Math.round(net + serviceTax + sbc + kkc);
        double margin = round2(net * seed.get("marginPercent").getAsDouble() / 100);

        String transactionId = Integer.toString(700000 + sequence.getAndIncrement());
        JsonObject details = new JsonObject();
        details.addProperty("totalPremium", finalPremium);
        details.addProperty("finalPremium", finalPremium);
        details.addProperty("ncbAmt", Integer.toString(ncbAmount));
        details.addProperty("totalIev", idv);
        details.addProperty("totalOdPremium", odNet);
        details.addProperty("totalActPremium", actTotal);
        details.addProperty("totalNetPremium", net);
        details.addProperty("stampDuty", 0);
        details.addProperty("serviceTax", (int) Math.round(serviceTax + sbc + kkc));
        details.addProperty("imtOut", "0");
        details.addProperty("collPremium", 0);
        details.addProperty("spDisc", 0);
        details.addProperty("addLoadPrem", 0);
        details.addProperty("netPremium", net);

        JsonObject quote = new JsonObject();
        quote.addProperty("userId", user.get("userId").getAsInt());
        quote.addProperty("finalPremium", finalPremium);
        quote.addProperty("registrationNo", registrationNo);
        quotes.put(transactionId, quote);

        JsonObject out = success();
        out.addProperty("transactionID", transactionId);
        out.add("objPremiumDetails", details);
        JsonObject summaryList = new JsonObject();
        summaryList.add("objWeoMotPremiumSummaryUser", summary);
        out.add("objPremiumSummeryList", summaryList);
        out.addProperty("customerMarginDetails", "Your margin on this policy: Rs " + String.format(Locale.ENGLISH, "%.2f", margin));
        out.addProperty("premiumCoverDetails", cover.toString());
        out.addProperty("netPremium", Integer.toString(net));
        out.addProperty("serviceTax", Double.toString(serviceTax));
        out.addProperty("swachhBharatCess", Double.toString(sbc));
        out.addProperty("krishiKalyanCess", Double.toString(kkc));
        out.addProperty("finalPremium", Integer.toString(finalPremium));
        return out;
    }

    private static JsonObject summaryLine(String ref, String type, String desc, int od, int act) {
        JsonObject line = new JsonObject();
        line.addProperty("paramRef", ref);
        line.addProperty("paramType", type);
        line.addProperty("paramDesc", desc);
        line.addProperty("od", Integer.toString(od));
        line.addProperty("act", Integer.toString(act));
        line.addProperty("net", Integer.toString(od + act));
        return line;
    }

    // --- policy issue and download ---------------------------------------------------------

    private Object issuePolicy(StubServer.Req req) {
        JsonObject user = server.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject issue = request(req).getAsJsonObject("issuePolicyRequest");
        JsonObject quote = quotes.get(str(issue, "pTransactionId"));
        if (quote == null || quote.get("userId").getAsInt() != user.get("userId").getAsInt()) {
            return failure("No premium quote found for this policy");
        }
        if (quote.has("policyRefNo")) return failure("A policy was already issued for this quote");
        int amount = (int) Math.round(Double.parseDouble(req.p("amount")));
        if (amount != quote.get("finalPremium").getAsInt()) return failure("The amount does not match the quoted premium");
        String registrationNo = str(issue.getAsJsonObject("pWeoMotPolicyIn_inout"), "registrationNo");
        if (!quote.get("registrationNo").getAsString().equals(registrationNo)) return failure("The vehicle does not match the quote");

        // the holder's details, each against its field validator
        JsonObject customer = issue.getAsJsonObject("pCustDetails_inout");
        String[][] fields = {{"firstName", "4"}, {"middleName", "5"}, {"surname", "6"}, {"email", "7"}, {"mobile", "8"},
                {"addLine1", "9"}, {"addLine2", "10"}, {"addLine5", "11"}, {"addLine3", "12"}, {"pincode", "13"}};
        for (String[] f : fields) {
            String value = str(customer, f[0]);
            int id = Integer.parseInt(f[1]);
            if (value == null || !Pattern.matches(regex(id), value)) return failure(validatorMessage(id));
        }

        JsonObject basket = StubServer.basket(user, Integer.parseInt(req.p("basketId")));
        if (basket == null) return failure("Unknown basket");
        double balance = basket.get("balance").getAsDouble();
        if (balance < amount) return failure("Insufficient balance");
        basket.addProperty("balance", balance - amount);

        String issueDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date());
        int n = sequence.getAndIncrement();
        String policyNo = String.format(Locale.ENGLISH, "OG-%ty-1802-1801-%08d", new Date(), n);
        quote.addProperty("policyRefNo", policyNo);
        JsonObject policy = new JsonObject();
        policy.addProperty("userId", user.get("userId").getAsInt());
        policy.addProperty("policyRefNo", policyNo);
        policy.addProperty("transactionID", str(issue, "pTransactionId"));
        policy.addProperty("eprsTransactionID", "E" + (900000 + n));
        policy.addProperty("holder", str(customer, "firstName") + " " + str(customer, "surname"));
        policy.addProperty("mobile", str(customer, "mobile"));
        policy.addProperty("registrationNo", registrationNo);
        policy.addProperty("premium", amount);
        policy.addProperty("issueDate", issueDate);
        policies.put(policyNo, policy);

        JsonObject out = success();
        out.addProperty("Message", "Policy issued");
        out.addProperty("policyRefNo", policyNo);
        out.addProperty("transactionID", str(policy, "transactionID"));
        out.addProperty("eprsTransactionID", str(policy, "eprsTransactionID"));
        out.addProperty("plicyIssueDate", issueDate);
        out.addProperty("balance", Double.toString(balance - amount));
        return out;
    }

    private Object downloadUrl(StubServer.Req req) throws Exception {
        JsonObject user = server.user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject policy = policies.get(String.valueOf(req.p("bajajPolicyNo")));
        if (policy == null || policy.get("userId").getAsInt() != user.get("userId").getAsInt()
                || !str(policy, "transactionID").equals(req.p("bajajTransactionID"))) {
            return failure("Policy not found");
        }
        long expires = System.currentTimeMillis() / 1000 + 600;
        String no = str(policy, "policyRefNo");
        JsonObject out = success();
        out.addProperty("signedUrl", server.url() + "/policies/" + no + ".pdf?expires=" + expires + "&signature=" + sign(no + ":" + expires));
        return out;
    }

    /** The policy document, for a signed link that has not expired. */
    private Object policyDocument(StubServer.Req req) throws Exception {
        String no = req.groups.get(0);
        String expires = req.query.get("expires");
        JsonObject policy = policies.get(no);
        if (policy == null || expires == null || !sign(no + ":" + expires).equals(req.query.get("signature"))
                || Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
            return StubServer.Resp.text(403, "invalid or expired link");
        }
        String text = "Two wheeler policy " + no + " issued " + str(policy, "issueDate") + " to " + str(policy, "holder")
                + " for " + str(policy, "registrationNo") + ", premium Rs " + policy.get("premium").getAsInt();
        return new StubServer.Resp(200, "application/pdf", pdf(text));
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A one-page PDF showing one line of text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 11 Tf 40 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // --- shopkeeper policy -----------------------------------------------------------------

    /** Queues a call-back from the insurance desk; answers in the service's {"d": ...} form. */
    private Object callBack(StubServer.Req req) {
        JsonObject out = new JsonObject();
        JsonObject user = server.user(req);
        if (user == null) {
            out.addProperty("d", "Session expired");
            return out;
        }
        int vendorId = Integer.parseInt(req.p("vendorId"));
        boolean offered = false;
        for (JsonElement v : seed.getAsJsonArray("callBackVendors")) offered |= v.getAsInt() == vendorId;
        if (!offered || StubServer.basket(user, Integer.parseInt(req.p("basketID"))) == null) {
            out.addProperty("d", "Invalid request");
        } else if (!callBacks.add(user.get("userId").getAsInt() + "/" + req.p("productID"))) {
            out.addProperty("d", "Already requested");
        } else {
            System.out.println("[stub insurance desk] call back " + user.get("mobileNo").getAsString()
                    + " about product " + req.p("productID"));
            out.addProperty("d", "Successful");
        }
        return out;
    }

    // --- pages -----------------------------------------------------------------------------

    private Object page(StubServer.Req req) throws Exception {
        try (InputStream in = InsuranceRoutes.class.getResourceAsStream("/stub/pages/" + req.groups.get(0))) {
            if (in == null) return StubServer.Resp.text(404, "no page " + req.groups.get(0));
            return new StubServer.Resp(200, "text/html; charset=utf-8", in.readAllBytes());
        }
    }

    // --- helpers ---------------------------------------------------------------------------

    private static JsonObject request(StubServer.Req req) {
        return req.json().getAsJsonObject("request");
    }

    private static JsonObject success() {
        JsonObject out = new JsonObject();
        out.addProperty("status", "Success");
        return out;
    }

    private static JsonObject failure(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "Failure");
        out.addProperty("Message", message);
        return out;
    }

    private static String str(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }

    private static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The first entry whose maxCc is at least cc. */
    private static JsonObject bracket(JsonArray brackets, int cc) {
        for (JsonElement e : brackets) {
            if (cc <= e.getAsJsonObject().get("maxCc").getAsInt()) return e.getAsJsonObject();
        }
        return brackets.get(brackets.size() - 1).getAsJsonObject();
    }

    private static Date parseDate(String ddMmmYyyy) {
        if (ddMmmYyyy == null) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            f.setLenient(false);
            return f.parse(ddMmmYyyy);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }
}
