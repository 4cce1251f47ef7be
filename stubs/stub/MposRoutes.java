// Stand-in for the shop backend's mPOS services: the merchant's card reader (serial, e-mail and
// password for the payment backend), applications for a reader (an assigned reader's merchant and
// terminal are set up at the payment backend), the start and end of each card payment as the app
// reports them, and referrals. State lives in data.mpos.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class MposRoutes {

    static void register(StubServer s) {
        JsonObject mpos = s.data.getAsJsonObject("mpos");
        JsonArray readers = mpos.getAsJsonArray("readers");
        JsonArray stock = mpos.getAsJsonArray("stock");
        JsonArray applications = new JsonArray();
        JsonArray transactions = new JsonArray();
        JsonArray referrals = new JsonArray();
        mpos.add("applications", applications);
        mpos.add("transactions", transactions);
        mpos.add("referrals", referrals);

        s.on("customer/GetCustomerMposDetails", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            JsonObject reader = reader(readers, user);
            Map<String, Object> out = AccountRoutes.success(reader == null ? "No card reader assigned" : "Card reader assigned");
            out.put("mposDeviceId", reader == null ? "" : reader.get("serial").getAsString());
            out.put("emailId", reader == null ? "" : reader.get("email").getAsString());
            out.put("devicePwd", reader == null ? "" : reader.get("password").getAsString());
            return out;
        });

        s.on("MarketSupportService.asmx/MposDeviceRequest", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            String email = req.p("emailAddress");
            if (empty(email) || !email.contains("@") || empty(req.p("address"))) {
                return failure("E-mail address and shop address are required");
            }
            if (reader(readers, user) != null) return failure("A card reader is already assigned to you");
            if (stock.size() == 0) return failure("No card reader is available now. Please try later.");
            JsonObject application = new JsonObject();
            for (Map.Entry<String, JsonElement> e : req.json().getAsJsonObject("request").entrySet()) {
                application.add(e.getKey(), e.getValue());
            }
            applications.add(application);
            JsonObject reader = new JsonObject();
            reader.addProperty("userId", user.get("userId").getAsInt());
            reader.addProperty("serial", stock.remove(0).getAsString());
            reader.addProperty("email", email);
            reader.addProperty("password", "Mp" + (100000 + new Random().nextInt(900000)));
            readers.add(reader);
            PaymentBackendRoutes.addMerchant(s.data.getAsJsonObject("payment"), user, reader);
            StubServer.sms(user.get("mobileNo").getAsString(), "Your card reader " + reader.get("serial").getAsString()
                    + " is assigned; its log-in is " + email + " / " + reader.get("password").getAsString());
            return AccountRoutes.success("Thank you. Card reader " + reader.get("serial").getAsString() + " is assigned to you.");
        });

        s.on("customer/InitiateMposTransactionV1", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            if (reader(readers, user) == null) return failure("No card reader is assigned to you");
            double amount;
            try {
                amount = Double.parseDouble(req.p("transactionAmount"));
            } catch (RuntimeException e) {
                amount = 0;
            }
            if (amount <= 0) return failure("Invalid amount");
            String mobile = req.p("subscriberMobile");
            if (mobile == null || !mobile.matches("\\d{10}")) return failure("Invalid customer mobile number");
            JsonObject txn = new JsonObject();
            txn.addProperty("eprsTransactionId", "EPRS" + (100001 + transactions.size()));
            txn.addProperty("userId", user.get("userId").getAsInt());
            for (String k : new String[] {"vendorID", "basketID", "productID", "subscriberName", "subscriberMobile",
                    "subscriberEmailID", "eprsTransactionType"}) {
                txn.addProperty(k, req.p(k));
            }
            txn.addProperty("amount", amount);
            txn.addProperty("transactionStatus", "Initiated");
            transactions.add(txn);
            Map<String, Object> out = AccountRoutes.success("Transaction initiated");
            out.put("transactionID", txn.get("eprsTransactionId").getAsString());
            return out;
        });

        s.on("customer/UpdateMposTransactionV1", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            JsonObject txn = null;
            for (JsonElement t : transactions) {
                JsonObject o = t.getAsJsonObject();
                if (o.get("eprsTransactionId").getAsString().equals(req.p("eprsTransactionID"))
                        && o.get("userId").getAsInt() == user.get("userId").getAsInt()) {
                    txn = o;
                }
            }
            if (txn == null) return failure("Unknown transaction");
            String code = req.p("eprsTransactionStatus");
            String mposStatus = req.p("mposTransactionStatus");
            String status;
            if ("0".equals(code) && ("APPROVED".equals(mposStatus) || "AUTHORIZED".equals(mposStatus))) {
                status = "Success";
            } else if ("537".equals(code)) {
                status = "Pending";
            } else {
                status = "Failed";
            }
            // the reported status last: a reader of the record that sees it sees all the rest
            txn.addProperty("transactionStatus", status);
            for (String k : new String[] {"mposTransactionStatus", "mposTransactionType", "mposTransactionID",
                    "mposTotalAmount", "maskedCardNo", "cardBrand", "signature", "remark", "mposTechnicalMessage", "eprsTransactionStatus"}) {
                txn.addProperty(k, req.p(k));
            }
            return AccountRoutes.success("Transaction " + txn.get("eprsTransactionId").getAsString() + " updated: " + status);
        });

        s.on("customer/ReferenceForMposBusiness", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            String mobile = req.p("refMobileNo");
            if (empty(req.p("refName")) || mobile == null || !mobile.matches("\\d{10}")) {
                return failure("Name and a 10-digit mobile number are required");
            }
            JsonObject referral = new JsonObject();
            referral.addProperty("userId", user.get("userId").getAsInt());
            referral.addProperty("refName", req.p("refName"));
            referral.addProperty("refMobileNo", mobile);
            referrals.add(referral);
            return AccountRoutes.success("Thank you for the referral");
        });
    }

    static JsonObject reader(JsonArray readers, JsonObject user) {
        for (JsonElement r : readers) {
            if (r.getAsJsonObject().get("userId").getAsInt() == user.get("userId").getAsInt()) return r.getAsJsonObject();
        }
        return null;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A refusal the mPOS screens read from the answer itself: status Failure and its Message. */
    static Map<String, Object> failure(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "Failure");
        out.put("Message", message);
        return out;
    }
}
