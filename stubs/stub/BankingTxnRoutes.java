// Stand-in for the money-transfer side of the shop backend's banking services: the ICICI
// customer forms, the RBL (bankingapi), SPICE (spicebanking) and EKO (EkoRemittance) banking APIs
// and the charges web service. Sends money from a basket to a remitter's beneficiary (debiting
// amount plus charges), refunds failed transfers on the remitter's code, lists transactions and
// answers re-queries. Remitters and beneficiaries are BankingRoutes' (data.banking); transactions,
// charges and the banks' behaviour are kept in data.bankingTxn.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class BankingTxnRoutes {

    static final String SUCCESS = "SUCCESS", PENDING = "PENDING", FAILED = "FAILED", REFUNDED = "REFUNDED";

    private final StubServer s;
    private final JsonObject state;
    private final JsonArray txns;
    /** Refund codes sent to remitters: transaction reference to code. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private BankingTxnRoutes(StubServer s) {
        this.s = s;
        this.state = s.data.getAsJsonObject("bankingTxn");
        this.txns = new JsonArray();
        state.add("transactions", txns);
    }

    static void register(StubServer s) {
        BankingTxnRoutes routes = new BankingTxnRoutes(s);
        routes.routes();
        BankingRoutes.bankVerifyStates.put("4", routes::verifyRefund);
    }

    private void routes() {
        // ICICI: form requests with SessionKey; failures are HTTP 406 with a Message.
        s.on("customer/DepositorInformation", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            JsonObject r = remitter("ICICI", "mobile", req.p("mobileNo"));
            if (r == null) return formFailure("No depositor with mobile number " + req.p("mobileNo"));
            Map<String, Object> out = formSuccess("Depositor found");
            out.put("data", depositor(r));
            return out;
        });
        s.on("customer/GetAmountCalculations", req -> {
            if (user(req) == null) return StubServer.unauthorized();
            String error = amountError(req.p("amount"));
            if (error != null) return formFailure(error);
            Map<String, Object> out = formSuccess("Charges");
            out.put("data", slab(Double.parseDouble(req.p("amount"))));
            return out;
        });
        s.on("customer/RequestFundTransfer", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            JsonObject r = remitter("ICICI", "id", req.p("DECID"));
            JsonObject b = r == null ? null : beneficiary(r, req.p("BeneficiaryID"));
            if (b == null) return formFailure("Unknown depositor or beneficiary");
            Object t = send(user, "ICICI", 0, intOf(req.p("basketId")), r, b, req.p("amount"));
            if (t instanceof String) return formFailure((String) t);
            JsonObject txn = (JsonObject) t;
            Map<String, Object> out = formSuccess(result(txn));
            out.put("data", txn.get("ref").getAsString());
            out.put("balance", txn.get("closing").getAsString());
            return out;
        });
        s.on("customer/RefundTransaction", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            String error = sendRefundCode(user, req.p("referenceNo"));
            return error == null ? formSuccess("A refund code was sent to the depositor") : formFailure(error);
        });
        s.on("customer/GetBankingTransactionHistory", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            String type = req.p("searchString"), value = req.p("searchNumber");
            JsonArray items = new JsonArray();
            for (JsonObject t : list(user, "ICICI", -1, req.p("startDate"), req.p("endDate"), -1)) {
                String field = "1".equals(type) ? "account" : "2".equals(type) ? "beneMobile"
                        : "3".equals(type) ? "remitterMobile" : null;
                if (field != null && !t.get(field).getAsString().equals(value)) continue;
                items.add(iciciRow(t));
            }
            JsonObject data = new JsonObject();
            data.addProperty("lastRow", items.size());
            data.addProperty("lastPageRow", items.size());
            data.add("Items", items);
            Map<String, Object> out = formSuccess("History");
            out.put("data", data);
            return out;
        });
        s.on("customer/GetBankingCustomersHistory", req -> {
            if (user(req) == null) return StubServer.unauthorized();
            JsonArray depositors = new JsonArray();
            for (JsonObject r : remitters("ICICI")) depositors.add(depositor(r));
            JsonObject data = new JsonObject();
            data.add("depoInfo", depositors);
            Map<String, Object> out = formSuccess("Depositors");
            out.put("data", data);
            return out;
        });

        // RBL, SPICE, EKO and the charges web service: JSON bodies; failures are HTTP 401 with
        // errorres.description, success is status "1".
        s.on("bankingapi/banking/GetServiceCharges", req -> {
            if (user(req) == null) return StubServer.unauthorized();
            return state.getAsJsonArray("charges");
        });
        s.on("BankTransactions\\.asmx/GetAmountCalculations", req -> {
            if (user(req) == null) return StubServer.unauthorized();
            String error = amountError(req.p("amount"));
            if (error != null) return BankingRoutes.refuse(error);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("d", slab(Double.parseDouble(req.p("amount"))));
            return out;
        });
        s.on("bankingapi/banking/Transaction/Initiate", req -> initiate(req, "RBL"));
        s.on("spicebanking/banking/Transaction/Initiate", req -> initiate(req, "SPICE"));
        s.on("EkoRemittance/banking/Transaction/DoTransaction", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            JsonObject r = remitter("EKO", "id", req.p("remitterID"));
            JsonObject b = r == null ? null : beneficiary(r, req.p("recipientId"));
            if (b == null) return BankingRoutes.refuse("Unknown remitter or recipient");
            Object t = send(user, "EKO", intOf(req.p("vendorId")), intOf(req.p("basketId")), r, b, req.p("amount"));
            return t instanceof String ? BankingRoutes.refuse((String) t) : bankingSuccess((JsonObject) t, result((JsonObject) t));
        });
        s.on("bankingapi/banking/Customer/Transaction/Details", req -> history(req, false));
        s.on("EkoRemittance/banking/Customer/TransactionDetails", req -> history(req, true));
        s.on("bankingapi/banking/Transaction/ReQuery", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            JsonObject t = txn(user, req.p("channelpartnerrefno"));
            if (t == null) return BankingRoutes.refuse("No such transaction");
            // The beneficiary's bank answers an enquiry on a pending transfer: it went through.
            if (PENDING.equals(t.get("state").getAsString())) {
                t.addProperty("state", SUCCESS);
                t.addProperty("bankRef", "IMPS" + (700000 + Integer.parseInt(t.get("ref").getAsString().substring(4))));
            }
            return bankingSuccess(t, "Transaction " + t.get("ref").getAsString() + ": " + t.get("state").getAsString());
        });
        s.on("bankingapi/banking/Refund/OTP", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            String error = sendRefundCode(user, req.p("channelpartnerrefno"));
            return error == null ? bankingSuccess(null, "OTP sent to the remitter") : BankingRoutes.refuse(error);
        });
        s.on("bankingapi/banking/Refund", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            // flag "2": the agent refunds a failed transfer outright; flag "1": on the remitter's code.
            String ref = req.p("channelpartnerrefno");
            String error = "2".equals(req.p("flag")) ? refund(user, ref) : refund(user, ref, req.p("verficationcode"));
            return error == null ? bankingSuccess(txn(user, ref), "Refunded") : BankingRoutes.refuse(error);
        });
        s.on("EkoRemittance/banking/Refund/OTP", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            String error = sendRefundCode(user, req.p("vendorRefNo"));
            return error == null ? bankingSuccess(null, "OTP sent to the remitter") : BankingRoutes.refuse(error);
        });
        s.on("EkoRemittance/banking/Refund/Transaction", req -> {
            JsonObject user = user(req);
            if (user == null) return StubServer.unauthorized();
            String ref = req.p("vendorRefNo");
            String error = refund(user, ref, req.p("otp"));
            return error == null ? bankingSuccess(txn(user, ref), "Refunded") : BankingRoutes.refuse(error);
        });
    }

    /** BankVerify with state "4": the ICICI refund on the depositor's code (BankingRoutes passes it on). */
    Object verifyRefund(StubServer.Req req) {
        JsonObject user = user(req);
        if (user == null) return StubServer.unauthorized();
        String error = refund(user, req.p("referenceNo"), req.p("SMSCode"));
        return error == null ? formSuccess("Refunded " + req.p("referenceNo")) : formFailure(error);
    }

    private Object initiate(StubServer.Req req, String type) {
        JsonObject user = user(req);
        if (user == null) return StubServer.unauthorized();
        JsonObject r = remitter(type, "id", req.p("remitterid"));
        JsonObject b = r == null ? null : beneficiary(r, req.p("beneficiaryid"));
        if (b == null) return BankingRoutes.refuse("Unknown remitter or beneficiary");
        Object t = send(user, type, intOf(top(req, "vendorId")), basketId(req), r, b, req.p("amount"));
        return t instanceof String ? BankingRoutes.refuse((String) t) : bankingSuccess((JsonObject) t, result((JsonObject) t));
    }

    /**
     * Debits amount plus charges from the basket and records the transfer; its state is what the
     * beneficiary's branch answers (its IFSC in data.bankingTxn.pendingBranches / failingBranches).
     * Returns the transaction, or the reason it was refused.
     */
    private Object send(JsonObject user, String type, int vendorId, int basketId, JsonObject r, JsonObject b,
                        String amountStr) {
        String error = amountError(amountStr);
        if (error != null) return error;
        double amount = Double.parseDouble(amountStr);
        double left = limitLeft(r);
        if (amount > left) return "Amount is over the remitter's limit of " + (long) left;
        JsonObject basket = StubServer.basket(user, basketId);
        if (basket == null) return "Unknown basket";
        JsonObject slab = slab(amount);
        double charge = slab.get("Bankcharge").getAsDouble() + slab.get("ServiceTax").getAsDouble();
        double opening = basket.get("balance").getAsDouble();
        if (opening < amount + charge) return "Insufficient balance in basket";
        basket.addProperty("balance", opening - amount - charge);

        String ifsc = str(b, "ifsc");
        String outcome = contains(state.getAsJsonArray("failingBranches"), ifsc) ? FAILED
                : contains(state.getAsJsonArray("pendingBranches"), ifsc) ? PENDING : SUCCESS;
        int n = state.get("nextRef").getAsInt();
        state.addProperty("nextRef", n + 1);
        JsonObject t = new JsonObject();
        t.addProperty("ref", "EPRS" + n);
        t.addProperty("bankRef", SUCCESS.equals(outcome) ? "IMPS" + (700000 + n) : "-");
        t.addProperty("type", type);
        t.addProperty("vendorId", vendorId);
        t.addProperty("userId", user.get("userId").getAsInt());
        t.addProperty("basketId", basketId);
        t.addProperty("time", System.currentTimeMillis());
        t.addProperty("amount", amount);
        t.addProperty("charge", charge);
        t.addProperty("opening", String.format("%.2f", opening));
        t.addProperty("closing", String.format("%.2f", opening - amount - charge));
        t.addProperty("remitterId", str(r, "id"));
        t.addProperty("remitterMobile", str(r, "mobile"));
        t.addProperty("remitterName", str(r, "name"));
        t.addProperty("beneName", str(b, "name"));
        t.addProperty("beneMobile", str(b, "mobile"));
        t.addProperty("account", str(b, "account"));
        t.addProperty("ifsc", ifsc);
        t.addProperty("state", outcome);
        txns.add(t);
        // EKO asks the remitter's consent to a refund as soon as a transfer fails.
        if ("EKO".equals(type) && FAILED.equals(outcome)) sendRefundCode(user, "EPRS" + n);
        return t;
    }

    private String sendRefundCode(JsonObject user, String ref) {
        JsonObject t = txn(user, ref);
        if (t == null) return "No such transaction";
        if (!FAILED.equals(t.get("state").getAsString())) return "Transaction " + ref + " is not refundable";
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(ref, code);
        BankingRoutes.sentCodes.put(t.get("remitterMobile").getAsString(), code);
        StubServer.sms(t.get("remitterMobile").getAsString(), "Refund code for " + ref + ": " + code);
        return null;
    }

    private String refund(JsonObject user, String ref, String code) {
        if (code == null || !code.equals(codes.get(ref))) return "Wrong code";
        return refund(user, ref);
    }

    /** Credits amount and charges back to the basket and marks the transfer refunded. */
    private String refund(JsonObject user, String ref) {
        JsonObject t = txn(user, ref);
        if (t == null) return "No such transaction";
        if (!FAILED.equals(t.get("state").getAsString())) return "Transaction " + ref + " is not refundable";
        JsonObject basket = StubServer.basket(user, t.get("basketId").getAsInt());
        basket.addProperty("balance", basket.get("balance").getAsDouble() + t.get("amount").getAsDouble()
                + t.get("charge").getAsDouble());
        t.addProperty("state", REFUNDED);
        codes.remove(ref);
        return null;
    }

    private Object history(StubServer.Req req, boolean eko) {
        JsonObject user = user(req);
        if (user == null) return StubServer.unauthorized();
        JsonArray items = new JsonArray();
        for (JsonObject t : list(user, null, intOf(top(req, "vendorId")), req.p("fromdate"), req.p("todate"), basketId(req))) {
            if ("ICICI".equals(t.get("type").getAsString()) || eko != "EKO".equals(t.get("type").getAsString())) continue;
            items.add(rblRow(t));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "1");
        out.put("items", items);
        return out;
    }

    /** The user's transactions of a type (any if null), vendor and basket (-1: any), dates inclusive. */
    private List<JsonObject> list(JsonObject user, String type, int vendorId, String from, String to, int basketId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : txns) {
            JsonObject t = e.getAsJsonObject();
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(t.get("time").getAsLong()));
            if (t.get("userId").getAsInt() != user.get("userId").getAsInt()
                    || (type != null && !type.equals(t.get("type").getAsString()))
                    || (vendorId >= 0 && vendorId != t.get("vendorId").getAsInt())
                    || (basketId >= 0 && basketId != t.get("basketId").getAsInt())
                    || (from != null && day.compareTo(from) < 0) || (to != null && day.compareTo(to) > 0)) {
                continue;
            }
            out.add(t);
        }
        return out;
    }

    private JsonObject txn(JsonObject user, String ref) {
        for (JsonElement e : txns) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("ref").getAsString().equals(ref) && t.get("userId").getAsInt() == user.get("userId").getAsInt()) {
                return t;
            }
        }
        return null;
    }

    /** Of the remitter's monthly limit, what its transfers this month (less refunds) leave. */
    private double limitLeft(JsonObject r) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        String month = new SimpleDateFormat("yyyy-MM").format(c.getTime());
        double used = 0;
        for (JsonElement e : txns) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("remitterId").getAsString().equals(str(r, "id"))
                    && !REFUNDED.equals(t.get("state").getAsString())
                    && new SimpleDateFormat("yyyy-MM").format(new Date(t.get("time").getAsLong())).equals(month)) {
                used += t.get("amount").getAsDouble();
            }
        }
        return state.get("monthlyLimit").getAsDouble() - used;
    }

    private String amountError(String amount) {
        double value;
        try {
            value = Double.parseDouble(amount);
        } catch (RuntimeException e) {
            return "Invalid amount";
        }
        if (value <= 0) return "Amount cannot be zero";
        if (slab(value) == null) return "Amount is over the limit for one transaction";
        return null;
    }

    /** The charge slab holding the amount, or null. */
    private JsonObject slab(double amount) {
        for (JsonElement e : state.getAsJsonArray("charges")) {
            JsonObject slab = e.getAsJsonObject();
            if (amount >= slab.get("TxnMin").getAsDouble() && amount <= slab.get("TxnMax").getAsDouble()) return slab;
        }
        return null;
    }

    private String result(JsonObject t) {
        String st = t.get("state").getAsString();
        return "Transfer of " + t.get("amount").getAsString() + " to " + t.get("beneName").getAsString() + ": "
                + (SUCCESS.equals(st) ? "Success" : PENDING.equals(st) ? "Pending with the bank" : "Failed at the bank")
                + ", reference " + t.get("ref").getAsString() + ". Balance " + t.get("closing").getAsString();
    }

    private JsonObject depositor(JsonObject r) {
        JsonObject d = new JsonObject();
        d.addProperty("DECID", str(r, "id"));
        d.addProperty("name", str(r, "name"));
        d.addProperty("depositorMobile", str(r, "mobile"));
        d.addProperty("dateTime", str(r, "createdOn"));
        d.addProperty("UpperLimit", (long) limitLeft(r));
        JsonArray list = new JsonArray();
        for (JsonObject b : beneficiaries(r)) {
            JsonObject o = new JsonObject();
            o.addProperty("beneficiaryAccountNo", str(b, "account"));
            o.addProperty("BeneficiaryID", number(b));
            o.addProperty("beneficiaryName", str(b, "name"));
            o.addProperty("beneficiaryNickName", str(b, "nickname"));
            o.addProperty("beneficiaryMobile", str(b, "mobile"));
            o.addProperty("beneficiaryBank", str(b, "bank"));
            o.addProperty("BankTxnTypeID", "1");
            o.addProperty("beneficiaryBranch", str(b, "branch"));
            o.addProperty("ECRelationshipID", b.has("ecrId") ? str(b, "ecrId") : str(b, "id"));
            list.add(o);
        }
        d.add("beneficiary", list);
        return d;
    }

    private JsonObject iciciRow(JsonObject t) {
        JsonObject o = new JsonObject();
        String st = t.get("state").getAsString();
        o.addProperty("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.get("time").getAsLong())));
        o.addProperty("AccountNo", t.get("account").getAsString());
        o.addProperty("Amount", t.get("amount").getAsString());
        o.addProperty("MarginAdded", "0.00");
        o.addProperty("ReferenceNo", t.get("ref").getAsString());
        o.addProperty("BeneficiaryMobileNo", t.get("beneMobile").getAsString());
        o.addProperty("BeneficiaryName", t.get("beneName").getAsString());
        o.addProperty("IFSCCode", t.get("ifsc").getAsString());
        o.addProperty("DepositorName", t.get("remitterName").getAsString());
        o.addProperty("Status", st.charAt(0) + st.substring(1).toLowerCase());
        o.addProperty("DepositorMobileNo", t.get("remitterMobile").getAsString());
        return o;
    }

    private JsonObject rblRow(JsonObject t) {
        JsonObject o = new JsonObject();
        String st = t.get("state").getAsString();
        o.addProperty("accountNo", t.get("account").getAsString());
        o.addProperty("txnDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.get("time").getAsLong())));
        o.addProperty("marginAfterTDS", "0.00");
        o.addProperty("openingBalance", t.get("opening").getAsString());
        o.addProperty("transactionAmount", String.format("%.2f", t.get("amount").getAsDouble() + t.get("charge").getAsDouble()));
        o.addProperty("closingBalance", t.get("closing").getAsString());
        o.addProperty("IFSCCode", t.get("ifsc").getAsString());
        o.addProperty("beneficiaryName", t.get("beneName").getAsString());
        o.addProperty("BankReferenceNo", t.get("bankRef").getAsString());
        o.addProperty("depositorName", t.get("remitterName").getAsString());
        o.addProperty("transactionType", "cashin");
        // RBL-style codes: 0 success, 537 pending, isCancelled 2 refund due, 590 refunded.
        o.addProperty("status", SUCCESS.equals(st) ? "0" : PENDING.equals(st) ? "537" : REFUNDED.equals(st) ? "590" : "1");
        o.addProperty("isCancelled", FAILED.equals(st) ? 2 : 0);
        o.addProperty("txnStatus", SUCCESS.equals(st) ? "Success" : PENDING.equals(st) ? "Pending"
                : REFUNDED.equals(st) ? "Refunded" : "RefundPending");
        o.addProperty("beneficiaryMobileNo", t.get("beneMobile").getAsString());
        o.addProperty("depositorMobileNo", t.get("remitterMobile").getAsString());
        o.addProperty("moneyTransferType", "IMPS");
        o.addProperty("EPRSRefNumber", t.get("ref").getAsString());
        return o;
    }

    /** The user of the request: its SessionKey, or the banking APIs' data.id or request.sessionId. */
    private JsonObject user(StubServer.Req req) {
        JsonObject user = s.user(req);
        if (user != null) return user;
        for (String key : new String[] {req.p("sessionId"), data(req, "id")}) {
            if (key != null && s.sessions.containsKey(key)) return s.sessions.get(key);
        }
        return null;
    }

    private static int basketId(StubServer.Req req) {
        String id = data(req, "basketId");
        return intOf(id != null ? id : req.p("basketId"));
    }

    /** A field of the request's "request" object or, failing that, of its top level. */
    private static String top(StubServer.Req req, String name) {
        String value = req.p(name);
        JsonObject j = req.json();
        if (value == null && j != null && j.has(name) && !j.get(name).isJsonNull()) value = j.get(name).getAsString();
        return value;
    }

    private static String data(StubServer.Req req, String name) {
        JsonObject j = req.json();
        if (j == null || !j.has("data") || !j.get("data").isJsonObject()) return null;
        JsonElement e = j.getAsJsonObject("data").get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // Remitters and beneficiaries: BankingRoutes' records in data.banking.

    private List<JsonObject> remitters(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonObject("banking").getAsJsonObject("remitters").getAsJsonArray(type)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject remitter(String type, String field, String value) {
        for (JsonObject r : remitters(type)) {
            if (str(r, field).equals(value)) return r;
        }
        return null;
    }

    private static List<JsonObject> beneficiaries(JsonObject r) {
        List<JsonObject> out = new ArrayList<>();
        if (r.has("beneficiaries")) {
            for (JsonElement e : r.getAsJsonArray("beneficiaries")) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The remitter's beneficiary by its id, or (ICICI, EKO, whose app models number them) its id's digits. */
    private static JsonObject beneficiary(JsonObject r, String id) {
        for (JsonObject b : beneficiaries(r)) {
            if (str(b, "id").equals(id) || String.valueOf(number(b)).equals(id)) return b;
        }
        return null;
    }

    private static int number(JsonObject b) {
        return intOf(str(b, "id").replaceAll("[^0-9]", ""));
    }

    /** The EKO remitter's beneficiaries as the app's recipientList (BankingRoutes' GetRemitterDetails adds it). */
    static JsonArray recipients(JsonObject r) {
        JsonArray list = new JsonArray();
        for (JsonObject b : beneficiaries(r)) {
            JsonObject o = new JsonObject();
            o.addProperty("recipientId", number(b));
            o.addProperty("remitterId", intOf(str(r, "id")));
            o.addProperty("recipientName", str(b, "name"));
            o.addProperty("recipientAcc", str(b, "account"));
            o.addProperty("recipientIFSC", str(b, "ifsc"));
            o.addProperty("recipientMobileNo", str(b, "mobile"));
            o.addProperty("isActivated", 1);
            list.add(o);
        }
        return list;
    }

    // Answers.

    private static Map<String, Object> formSuccess(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "Success");
        out.put("Message", message);
        return out;
    }

    private static StubServer.Resp formFailure(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "Failed");
        out.put("Message", message);
        return StubServer.Resp.json(406, out);
    }

    private static Map<String, Object> bankingSuccess(JsonObject t, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "1");
        out.put("Message", message);
        if (t != null) {
            out.put("eprsTransactionID", t.get("ref").getAsString());
            out.put("balance", t.get("closing").getAsString());
        }
        return out;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) {
            if (e.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}
