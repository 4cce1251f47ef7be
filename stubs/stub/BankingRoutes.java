// Stand-in for the shop backend's money-remittance services and the banks behind them: the v1.6
// customer forms (ICICI depositors and beneficiaries, bank, city, branch and IFSC lists), the RBL
// service (bankingapi/banking), the SPICE service (spicebanking/banking) and the EKO service
// (EkoRemittance/banking). Remitters, beneficiaries and pending OTPs are kept in data.banking; an
// OTP or SMS code is printed on the console (StubServer.sms) and kept in sentCodes.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class BankingRoutes {

    /** The SMS gateway's outbox: mobile number to the last code sent to it. */
    public static final Map<String, String> sentCodes = new ConcurrentHashMap<>();

    /**
     * customer/BankVerify serves several forms, told apart by "state": 1 a depositor's code, 2 a
     * beneficiary's code. Other areas add their states here (e.g. a refund's).
     */
    public static final Map<String, StubServer.Handler> bankVerifyStates = new ConcurrentHashMap<>();

    private static final Random RANDOM = new Random();

    private final StubServer s;
    private final JsonObject banking;
    /** Pending codes: "remitter:id", "beneficiary:id", "delete:id" or "ecr:id" to the code. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    private int nextId = 1;

    private BankingRoutes(StubServer s) {
        this.s = s;
        this.banking = s.data.getAsJsonObject("banking");
        banking.add("bankingRequests", new JsonArray());
        banking.add("pendingBeneficiaries", new JsonArray());
    }

    static void register(StubServer s) {
        BankingRoutes b = new BankingRoutes(s);
        b.products();
        b.iciciForms();
        b.bankLists();
        b.rbl();
        b.spice();
        b.eko();
    }

    // ---------------------------------------------------------------------------------------------
    // Which bank a banking vendor's basket uses

    private void products() {
        // Answers only for a banking vendor (one with products in data.banking); null lets the
        // vendor's own route answer.
        s.on("customer/customerproducts", req -> {
            JsonObject user = s.user(req);
            String vendorId = req.p("vendorId");
            JsonArray list = new JsonArray();
            boolean bankingVendor = false;
            for (JsonElement e : banking.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("vendorId").getAsString().equals(vendorId)) {
                    bankingVendor = true;
                    if (user != null && StubServer.basket(user, p.get("basketId").getAsInt()) != null) list.add(p);
                }
            }
            if (!bankingVendor) return null;
            if (user == null) return StubServer.unauthorized();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", "Success");
            out.put("listProducts", list);
            return out;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // ICICI: v1.6 customer forms

    private void iciciForms() {
        s.on("customer/AddDepositor", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            String mobile = req.p("MobileNo");
            if (!isMobile(mobile)) return AccountRoutes.failure(400, "Invalid mobile number");
            JsonObject depositor = remitter("ICICI", mobile);
            if (depositor != null && depositor.get("verified").getAsBoolean()) {
                return AccountRoutes.failure(400, "Depositor already registered");
            }
            if (depositor == null) {
                depositor = newRemitter("ICICI", mobile, "EC" + (1000 + nextId++));
            }
            depositor.addProperty("name", (req.p("firstName") + " " + req.p("lastName")).trim());
            sendCode("remitter:" + depositor.get("id").getAsString(), mobile);
            return AccountRoutes.success("A verification code was sent to " + mobile);
        });

        bankVerifyStates.put("1", req -> {
            JsonObject depositor = remitter("ICICI", req.p("MobileNo"));
            if (depositor == null) return AccountRoutes.failure(404, "Depositor not found");
            if (!takeCode("remitter:" + depositor.get("id").getAsString(), req.p("SMSCode"))) {
                return AccountRoutes.failure(406, "Wrong verification code");
            }
            depositor.addProperty("verified", true);
            return AccountRoutes.success("Depositor " + depositor.get("name").getAsString() + " added");
        });

        bankVerifyStates.put("2", req -> {
            JsonObject pendingBeneficiary = find(banking.getAsJsonArray("pendingBeneficiaries"), "ecrId", req.p("ecrID"));
            if (pendingBeneficiary == null) return AccountRoutes.failure(404, "Beneficiary request not found");
            if (!takeCode("ecr:" + req.p("ecrID"), req.p("SMSCode"))) {
                return AccountRoutes.failure(406, "Wrong verification code");
            }
            JsonObject depositor = remitter("ICICI", pendingBeneficiary.get("depositorMobile").getAsString());
            pendingBeneficiary.remove("depositorMobile");
            pendingBeneficiary.remove("ecrId");
            depositor.getAsJsonArray("beneficiaries").add(pendingBeneficiary);
            banking.getAsJsonArray("pendingBeneficiaries").remove(pendingBeneficiary);
            return AccountRoutes.success("Beneficiary " + pendingBeneficiary.get("name").getAsString() + " added");
        });

        s.on("customer/BankVerify", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            StubServer.Handler state = bankVerifyStates.get(String.valueOf(req.p("state")));
            return state == null ? AccountRoutes.failure(400, "Unknown request") : state.handle(req);
        });

        s.on("customer/GetDepositor", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            JsonObject depositor = remitter("ICICI", req.p("mobileNo"));
            if (depositor == null || !depositor.get("verified").getAsBoolean()) {
                return AccountRoutes.failure(404, "No depositor is registered with this mobile number");
            }
            Map<String, Object> out = AccountRoutes.success("Depositor found");
            out.put("data", depositor.get("name").getAsString() + ", " + depositor.get("id").getAsString());
            return out;
        });

        s.on("customer/AddBeneficiary", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            JsonObject depositor = remitter("ICICI", req.p("MobileNoDep"));
            if (depositor == null || !depositor.get("verified").getAsBoolean()) {
                return AccountRoutes.failure(404, "No depositor is registered with this mobile number");
            }
            JsonObject branch = branchByIfsc(req.p("IFSCcode"));
            if (branch == null) return AccountRoutes.failure(400, "Unknown IFSC code");
            String ecrId = "ECR" + (5000 + nextId++);
            JsonObject beneficiary = beneficiary("B" + (100 + nextId++),
                    (req.p("firstName") + " " + req.p("lastName")).trim(), req.p("NickName"),
                    req.p("MobileNoBenef"), req.p("AccountNo"), req.p("IFSCcode"));
            beneficiary.addProperty("ecrId", ecrId);
            beneficiary.addProperty("depositorMobile", depositor.get("mobile").getAsString());
            banking.getAsJsonArray("pendingBeneficiaries").add(beneficiary);
            sendCode("ecr:" + ecrId, depositor.get("mobile").getAsString());
            Map<String, Object> out = AccountRoutes.success("A verification code was sent to the depositor");
            out.put("data", ecrId);
            return out;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Banks, cities, branches and IFSC codes

    private void bankLists() {
        s.on("customer/ListBankName", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            JsonArray items = new JsonArray();
            for (JsonElement e : banking.getAsJsonArray("banks")) {
                JsonObject bank = e.getAsJsonObject();
                items.add(pick(bank, "ID", "BankName", "AccountNumlength"));
            }
            JsonObject data = new JsonObject();
            data.add("Items", items);
            Map<String, Object> out = AccountRoutes.success("Banks");
            out.put("data", data);
            return out;
        });

        s.on("customer/ListBankCity", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            JsonObject bank = find(banking.getAsJsonArray("banks"), "ID", req.p("bankID"));
            if (bank == null) return AccountRoutes.failure(404, "Unknown bank");
            JsonArray cities = new JsonArray();
            for (JsonElement e : bank.getAsJsonArray("cities")) cities.add(pick(e.getAsJsonObject(), "CityID", "City"));
            Map<String, Object> out = AccountRoutes.success("Cities");
            out.put("data", cities);
            return out;
        });

        s.on("customer/ListBranchByCity", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            JsonObject bank = find(banking.getAsJsonArray("banks"), "ID", req.p("bankID"));
            JsonObject city = bank == null ? null : find(bank.getAsJsonArray("cities"), "CityID", req.p("cityId"));
            if (city == null) return AccountRoutes.failure(404, "Unknown city");
            JsonArray branches = new JsonArray();
            for (JsonElement e : city.getAsJsonArray("branches")) branches.add(pick(e.getAsJsonObject(), "BranchID", "Branch"));
            Map<String, Object> out = AccountRoutes.success("Branches");
            out.put("data", branches);
            return out;
        });

        s.on("customer/GetIFSCByBranch", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            for (JsonObject[] bcb : branches()) {
                if (bcb[2].get("BranchID").getAsString().equals(req.p("branchId"))) {
                    Map<String, Object> out = AccountRoutes.success("IFSC");
                    out.put("data", bcb[2].get("ifscCode").getAsString());
                    return out;
                }
            }
            return AccountRoutes.failure(404, "Unknown branch");
        });

        s.on("customer/GetBankDetailsByIFSC", req -> {
            if (s.user(req) == null) return StubServer.unauthorized();
            for (JsonObject[] bcb : branches()) {
                if (bcb[2].get("ifscCode").getAsString().equalsIgnoreCase(req.p("IFSCcode"))) {
                    JsonObject data = new JsonObject();
                    data.add("BranchID", bcb[2].get("BranchID"));
                    data.add("BranchName", bcb[2].get("Branch"));
                    data.add("City", bcb[1].get("City"));
                    data.add("CityID", bcb[1].get("CityID"));
                    data.add("BankID", bcb[0].get("ID"));
                    data.add("BankName", bcb[0].get("BankName"));
                    Map<String, Object> out = AccountRoutes.success("Bank details");
                    out.put("data", data);
                    return out;
                }
            }
            return AccountRoutes.failure(404, "No branch has the IFSC code " + req.p("IFSCcode"));
        });

        // The bank's name for an account, which the app offers as the beneficiary's nickname.
        s.on("bankingapi/banking/CheckAccountNo", req -> {
            if (bankingUser(req) == null) return StubServer.Resp.text(401, "\"Session expired\"");
            for (JsonElement e : banking.getAsJsonArray("accounts")) {
                JsonObject account = e.getAsJsonObject();
                if (account.get("ifsc").getAsString().equalsIgnoreCase(req.p("BeneIFSC"))
                        && account.get("accountNo").getAsString().equals(req.p("BeneAccNo"))) {
                    return StubServer.Resp.text(200, StubServer.GSON.toJson(account.get("name").getAsString()));
                }
            }
            return StubServer.Resp.text(401, "\"No account " + req.p("BeneAccNo") + " at " + req.p("BeneIFSC") + "\"");
        });
    }

    // ---------------------------------------------------------------------------------------------
    // RBL: bankingapi/banking

    private void rbl() {
        String at = "bankingapi/banking/";

        s.on(at + "Customer/BankingRequest", req -> {
            JsonObject user = bankingUser(req);
            if (user == null) return refuse("Session expired");
            JsonObject data = req.json().getAsJsonObject("data");
            JsonObject basket = StubServer.basket(user, data.get("basketId").getAsInt());
            JsonObject request = new JsonObject();
            request.add("userId", user.get("userId"));
            request.add("basketId", basket.get("basketId"));
            request.add("lat", req.json().get("lat"));
            request.add("longi", req.json().get("longi"));
            banking.getAsJsonArray("bankingRequests").add(request);
            return ok("Your request to enable banking for " + basket.get("basketName").getAsString() + " has been sent");
        });

        s.on(at + "Register/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            String mobile = req.p("remittermobilenumber");
            if (!isMobile(mobile)) return refuse("Invalid mobile number");
            JsonObject remitter = remitter("RBL", mobile);
            if (remitter != null && remitter.get("verified").getAsBoolean()) return refuse("Remitter already registered");
            if (remitter == null) remitter = newRemitter("RBL", mobile, "R" + (2000 + nextId++));
            remitter.addProperty("name", req.p("remittername"));
            sendCode("remitter:" + remitter.get("id").getAsString(), mobile);
            Map<String, Object> out = ok("OTP sent to " + mobile);
            out.put("remitterId", remitter.get("id").getAsString());
            return out;
        });

        s.on(at + "Validate/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("RBL", req.p("remitterid"));
            if (remitter == null) return refuse("Remitter not found");
            if (!takeCode("remitter:" + remitter.get("id").getAsString(), req.p("otp"))) return refuse("Invalid OTP");
            remitter.addProperty("verified", true);
            return ok("Remitter verified");
        });

        s.on(at + "ResendOTP/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("RBL", req.p("remitterid"));
            if (remitter == null) return refuse("Remitter not found");
            sendCode("remitter:" + remitter.get("id").getAsString(), remitter.get("mobile").getAsString());
            return ok("OTP sent");
        });

        // A registered remitter who never confirmed the OTP asks for a new one.
        s.on(at + "OTP/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("RBL", req.p("mobileNo"));
            if (remitter == null) return refuse("Remitter not found");
            if (remitter.get("verified").getAsBoolean()) {
                Map<String, Object> out = ok("Remitter is already verified");
                out.put("status", "0");
                return out;
            }
            sendCode("remitter:" + remitter.get("id").getAsString(), remitter.get("mobile").getAsString());
            Map<String, Object> out = ok("OTP sent");
            out.put("remitterId", remitter.get("id").getAsString());
            return out;
        });

        s.on(at + "GetRemitterDetails", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("RBL", req.p("mobileNo"));
            if (remitter == null || ("1".equals(req.p("isVerified")) && !remitter.get("verified").getAsBoolean())) {
                return refuse("Remitter not found");
            }
            return remitterDetails(remitter);
        });

        s.on(at + "Register/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("RBL", req.p("remitterid"));
            if (remitter == null || !remitter.get("verified").getAsBoolean()) return refuse("Remitter not found");
            if (branchByIfsc(req.p("ifscode")) == null) return refuse("Invalid IFSC code");
            JsonObject beneficiary = beneficiary("RB" + (3000 + nextId++), req.p("beneficiaryname"),
                    req.p("beneficiaryname"), req.p("beneficiarymobilenumber"), req.p("accountnumber"), req.p("ifscode"));
            beneficiary.addProperty("active", false);
            remitter.getAsJsonArray("beneficiaries").add(beneficiary);
            sendCode("beneficiary:" + beneficiary.get("id").getAsString(), remitter.get("mobile").getAsString());
            Map<String, Object> out = ok("OTP sent to " + remitter.get("mobile").getAsString());
            out.put("remitterId", remitter.get("id").getAsString());
            out.put("beneficiaryid", beneficiary.get("id").getAsString());
            return out;
        });

        s.on(at + "Validate/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject beneficiary = beneficiaryOf(remitterById("RBL", req.p("remitterid")), req.p("beneficiaryid"));
            if (beneficiary == null) return refuse("Beneficiary not found");
            if (!takeCode("beneficiary:" + beneficiary.get("id").getAsString(), req.p("otp"))) return refuse("Invalid OTP");
            beneficiary.addProperty("active", true);
            return ok("Beneficiary added");
        });

        s.on(at + "ResendOTP/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("RBL", req.p("remitterid"));
            JsonObject beneficiary = beneficiaryOf(remitter, req.p("beneficiaryid"));
            if (beneficiary == null) return refuse("Beneficiary not found");
            sendCode("beneficiary:" + beneficiary.get("id").getAsString(), remitter.get("mobile").getAsString());
            return ok("OTP sent");
        });

        s.on(at + "Remitter/BeneficiaryDetails", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("RBL", req.p("mobileNo"));
            if (remitter == null || !remitter.get("verified").getAsBoolean()) return refuse("Remitter not found");
            return remitterDetails(remitter);
        });

        // The app names the beneficiary's id "beneficairyid" here.
        s.on(at + "Delete/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("RBL", req.p("remitterid"));
            JsonObject beneficiary = beneficiaryOf(remitter, req.p("beneficairyid"));
            if (beneficiary == null) return refuse("Beneficiary not found");
            sendCode("delete:" + beneficiary.get("id").getAsString(), remitter.get("mobile").getAsString());
            Map<String, Object> out = ok("OTP sent to " + remitter.get("mobile").getAsString());
            out.put("remitterId", remitter.get("id").getAsString());
            out.put("beneficiaryid", beneficiary.get("id").getAsString());
            return out;
        });

        s.on(at + "Delete/Validate/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("RBL", req.p("remitterid"));
            JsonObject beneficiary = beneficiaryOf(remitter, req.p("beneficiaryid"));
            if (beneficiary == null) return refuse("Beneficiary not found");
            if (!takeCode("delete:" + beneficiary.get("id").getAsString(), req.p("otp"))) return refuse("Invalid OTP");
            remitter.getAsJsonArray("beneficiaries").remove(beneficiary);
            return ok("Beneficiary deleted");
        });
    }

    // ---------------------------------------------------------------------------------------------
    // SPICE: spicebanking/banking

    private void spice() {
        String at = "spicebanking/banking/";

        s.on(at + "Internal/Register/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            String mobile = req.p("remitterMobile");
            if (!isMobile(mobile)) return refuse("Invalid mobile number");
            JsonObject remitter = remitter("SPICE", mobile);
            if (remitter != null && remitter.get("verified").getAsBoolean()) return refuse("Remitter already registered");
            if (remitter == null) remitter = newRemitter("SPICE", mobile, "SP" + (4000 + nextId++));
            remitter.addProperty("name", req.p("remitterName"));
            sendCode("remitter:" + remitter.get("id").getAsString(), mobile);
            Map<String, Object> out = ok("OTP sent to " + mobile);
            out.put("remitterId", remitter.get("id").getAsString());
            return out;
        });

        // The second step answers with a response code and status ("SU" for success).
        s.on(at + "Register/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("SPICE", req.p("uniqueId"));
            Map<String, Object> out = new LinkedHashMap<>();
            if (remitter == null || !takeCode("remitter:" + remitter.get("id").getAsString(), req.p("otp"))) {
                out.put("responseCode", 1);
                out.put("responseStatus", "FL");
                out.put("Message", "Invalid OTP");
                return out;
            }
            remitter.addProperty("verified", true);
            remitter.addProperty("name", req.p("remitterName"));
            out.put("responseCode", 0);
            out.put("responseStatus", "SU");
            out.put("Message", "Remitter registered");
            return out;
        });

        s.on(at + "ResendOTPMPIN/Remitter", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("SPICE", req.p("remitterid"));
            if (remitter == null) return refuse("Remitter not found");
            sendCode("remitter:" + remitter.get("id").getAsString(), remitter.get("mobile").getAsString());
            return ok("OTP sent");
        });

        s.on(at + "Remitter/BeneficiaryDetails", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("SPICE", req.p("mobileNo"));
            if (remitter == null || !remitter.get("verified").getAsBoolean()) return refuse("Remitter not found");
            return remitterDetails(remitter);
        });

        s.on(at + "Internal/Register/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = req.p("remitterid") != null
                    ? remitterById("SPICE", req.p("remitterid")) : remitter("SPICE", req.p("remitterMobile"));
            if (remitter == null || !remitter.get("verified").getAsBoolean()) return refuse("Remitter not found");
            if (branchByIfsc(req.p("ifscode")) == null) return refuse("Invalid IFSC code");
            remitter.getAsJsonArray("beneficiaries").add(beneficiary("SB" + (5000 + nextId++), req.p("beneficiaryname"),
                    req.p("beneficiaryname"), req.p("beneficiarymobilenumber"), req.p("accountnumber"), req.p("ifscode")));
            return ok("Beneficiary added");
        });

        // Deleting is a change of the beneficiary's state; the ids come under "stateChange".
        s.on(at + "state/change/Beneficiary", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject stateChange = req.json().getAsJsonObject("stateChange");
            JsonObject remitter = remitterById("SPICE", stateChange.get("remitterId").getAsString());
            JsonObject beneficiary = beneficiaryOf(remitter, stateChange.get("beneficiaryId").getAsString());
            if (beneficiary == null || !beneficiary.get("account").getAsString().equals(req.p("beneAccountNo"))) {
                return refuse("Beneficiary not found");
            }
            remitter.getAsJsonArray("beneficiaries").remove(beneficiary);
            return ok("Beneficiary deleted");
        });
    }

    // ---------------------------------------------------------------------------------------------
    // EKO: EkoRemittance/banking; the fields come under "request", the session as sessionId

    private void eko() {
        String at = "EkoRemittance/banking/Remitter/";

        s.on(at + "RemitterRegistration", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            String mobile = req.p("remitterMobileNo");
            if (!isMobile(mobile)) return refuse("Invalid mobile number");
            JsonObject remitter = remitter("EKO", mobile);
            if (remitter != null && remitter.get("verified").getAsBoolean()) return refuse("Remitter already registered");
            if (remitter == null) remitter = newRemitter("EKO", mobile, String.valueOf(7000 + nextId++));
            remitter.addProperty("name", req.p("remitterName"));
            sendCode("remitter:" + remitter.get("id").getAsString(), mobile);
            return ok("OTP sent to " + mobile);
        });

        s.on(at + "ResendOTP", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("EKO", req.p("remitterMobileNo"));
            if (remitter == null) return refuse("Remitter not found");
            sendCode("remitter:" + remitter.get("id").getAsString(), remitter.get("mobile").getAsString());
            return ok("OTP sent");
        });

        s.on(at + "RemitterVerification", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("EKO", req.p("remitterMobileNo"));
            if (remitter == null) return refuse("Remitter not found");
            if (!takeCode("remitter:" + remitter.get("id").getAsString(), req.p("verificationKey"))) return refuse("Invalid OTP");
            remitter.addProperty("verified", true);
            Map<String, Object> out = ok("Remitter verified");
            out.put("remitterId", remitter.get("id").getAsString());
            return out;
        });

        s.on(at + "GetRemitterDetails", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitter("EKO", req.p("remitterMobileNo"));
            if (remitter == null) return refuse("Remitter not found");
            Map<String, Object> out = ok("Remitter found");
            out.put("remitterId", remitter.get("id").getAsString());
            out.put("remitterName", remitter.get("name").getAsString());
            out.put("isActivated", remitter.get("verified").getAsBoolean() ? 1 : 0);
            out.put("recipientList", BankingTxnRoutes.recipients(remitter));
            return out;
        });

        s.on(at + "RecipinetRegistration", req -> {
            if (bankingUser(req) == null) return refuse("Session expired");
            JsonObject remitter = remitterById("EKO", req.p("remitterID"));
            if (remitter == null || !remitter.get("verified").getAsBoolean()
                    || !remitter.get("mobile").getAsString().equals(req.p("remitterMobileNo"))) {
                return refuse("Remitter not found");
            }
            if (branchByIfsc(req.p("recipientIFSC")) == null) return refuse("Invalid IFSC code");
            remitter.getAsJsonArray("beneficiaries").add(beneficiary("EB" + (8000 + nextId++), req.p("recipientName"),
                    req.p("recipientName"), req.p("recipientMobileNo"), req.p("recipientAccount"), req.p("recipientIFSC")));
            return ok("Recipient added");
        });
    }

    // ---------------------------------------------------------------------------------------------

    /** The user of a banking request: its banking data's "id", an EKO "sessionId", or a SessionKey. */
    private JsonObject bankingUser(StubServer.Req req) {
        JsonObject json = req.json();
        if (json != null && json.has("data") && json.get("data").isJsonObject()) {
            JsonObject data = json.getAsJsonObject("data");
            JsonObject user = data.has("id") ? s.sessions.get(data.get("id").getAsString()) : null;
            return user != null && data.has("basketId") && StubServer.basket(user, data.get("basketId").getAsInt()) != null
                    ? user : null;
        }
        String sessionId = req.p("sessionId");
        if (sessionId != null) {
            JsonObject user = s.sessions.get(sessionId);
            String basketId = req.p("basketId");
            return user != null && basketId != null && StubServer.basket(user, Integer.parseInt(basketId)) != null
                    ? user : null;
        }
        return s.user(req);
    }

    /** A refusal the app shows: 401 with errorres.description. */
    static StubServer.Resp refuse(String message) {
        JsonObject errorres = new JsonObject();
        errorres.addProperty("status", "0");
        errorres.addProperty("description", message);
        JsonObject out = new JsonObject();
        out.addProperty("status", "0");
        out.add("errorres", errorres);
        return StubServer.Resp.json(401, out);
    }

    private static Map<String, Object> ok(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "1");
        out.put("Message", message);
        return out;
    }

    private Map<String, Object> remitterDetails(JsonObject remitter) {
        JsonArray list = new JsonArray();
        for (JsonElement e : remitter.getAsJsonArray("beneficiaries")) {
            JsonObject b = e.getAsJsonObject();
            if (b.has("active") && !b.get("active").getAsBoolean()) continue;
            JsonObject branch = branchByIfsc(b.get("ifsc").getAsString());
            JsonObject out = new JsonObject();
            out.add("rblBeneficiaryID", b.get("id"));
            out.add("beneficiaryName", b.get("name"));
            out.add("beneficiaryNickName", b.get("nickname"));
            out.add("beneficiaryMobile", b.get("mobile"));
            out.add("beneficiaryAccountNo", b.get("account"));
            out.addProperty("beneficiaryBank", (branch == null ? "" : bankOf(branch)) + "|" + b.get("ifsc").getAsString());
            list.add(out);
        }
        Map<String, Object> out = ok("Remitter found");
        out.put("remitterId", remitter.get("id").getAsString());
        out.put("name", remitter.get("name").getAsString());
        out.put("depositorName", remitter.get("name").getAsString());
        out.put("beneficiary", list);
        return out;
    }

    private JsonArray remitters(String bank) {
        return banking.getAsJsonObject("remitters").getAsJsonArray(bank);
    }

    private JsonObject remitter(String bank, String mobile) {
        return find(remitters(bank), "mobile", mobile);
    }

    private JsonObject remitterById(String bank, String id) {
        return find(remitters(bank), "id", id);
    }

    private JsonObject newRemitter(String bank, String mobile, String id) {
        JsonObject remitter = new JsonObject();
        remitter.addProperty("id", id);
        remitter.addProperty("mobile", mobile);
        remitter.addProperty("verified", false);
        remitter.add("beneficiaries", new JsonArray());
        remitters(bank).add(remitter);
        return remitter;
    }

    private static JsonObject beneficiary(String id, String name, String nickname, String mobile, String account, String ifsc) {
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("name", name);
        b.addProperty("nickname", nickname);
        b.addProperty("mobile", mobile);
        b.addProperty("account", account);
        b.addProperty("ifsc", ifsc == null ? null : ifsc.toUpperCase());
        return b;
    }

    private static JsonObject beneficiaryOf(JsonObject remitter, String id) {
        return remitter == null ? null : find(remitter.getAsJsonArray("beneficiaries"), "id", id);
    }

    /** Every branch as {bank, city, branch}. */
    private java.util.List<JsonObject[]> branches() {
        java.util.List<JsonObject[]> out = new java.util.ArrayList<>();
        for (JsonElement b : banking.getAsJsonArray("banks")) {
            for (JsonElement c : b.getAsJsonObject().getAsJsonArray("cities")) {
                for (JsonElement br : c.getAsJsonObject().getAsJsonArray("branches")) {
                    out.add(new JsonObject[] {b.getAsJsonObject(), c.getAsJsonObject(), br.getAsJsonObject()});
                }
            }
        }
        return out;
    }

    private JsonObject branchByIfsc(String ifsc) {
        for (JsonObject[] bcb : branches()) {
            if (bcb[2].get("ifscCode").getAsString().equalsIgnoreCase(ifsc)) return bcb[2];
        }
        return null;
    }

    private String bankOf(JsonObject branch) {
        for (JsonObject[] bcb : branches()) {
            if (bcb[2] == branch) return bcb[0].get("BankName").getAsString();
        }
        return "";
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        if (array == null || value == null) return null;
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.add(k, from.get(k));
        return out;
    }

    private static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("[0-9]{10}");
    }

    /** A new six-digit code for what key names, sent to mobile. */
    private void sendCode(String key, String mobile) {
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        pending.put(key, code);
        sentCodes.put(mobile, code);
        StubServer.sms(mobile, "Your OTP is " + code);
    }

    /** Whether code is the one pending for key; a matching code is used up. */
    private boolean takeCode(String key, String code) {
        if (code != null && code.equals(pending.get(key))) {
            pending.remove(key);
            return true;
        }
        return false;
    }
}
