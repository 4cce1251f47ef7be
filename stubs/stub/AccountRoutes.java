// Stand-in for the shop backend's account services: log-in, sign-up, passwords, user names,
// session keep-alive and push registration. Users and baskets live in data.account.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AccountRoutes {

    static void register(StubServer s) {
        JsonObject account = s.data.getAsJsonObject("account");
        JsonArray users = account.getAsJsonArray("users");
        account.add("signups", new JsonArray());
        account.add("pushRegistrations", new JsonArray());

        s.on("customer/authenticate", req -> {
            JsonObject user = find(users, req.p("userName"));
            if (user == null || !user.get("password").getAsString().equals(req.p("password"))) {
                return failure(400, "Invalid user name or password");
            }
            String key = UUID.randomUUID().toString();
            s.sessions.put(key, user);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", "Success");
            out.put("Message", "Login successful");
            out.put("userId", user.get("userId").getAsInt());
            out.put("name", user.get("userName").getAsString());
            out.put("sessionKey", key);
            out.put("sessionUpdateTime", "120");
            out.put("sessionUpdateURL", "customer/UpdateSession");
            out.put("mobileNo", user.get("mobileNo").getAsString());
            out.put("emailId", user.get("emailId").getAsString());
            out.put("companyName", user.get("name").getAsString());
            out.put("LastRefreshedDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            out.put("updateUserInformation", user.get("updateUserInformation").getAsBoolean());
            for (String k : new String[] {"isAPKUpdated", "updateAPKMessage", "notificationMessage"}) {
                if (account.has(k)) out.put(k, account.get(k));
            }
            JsonObject data = new JsonObject();
            data.add("listBasketData", user.getAsJsonArray("baskets"));
            JsonObject dash = s.data.getAsJsonObject("dash");
            data.add("listProductCategory", dash != null && dash.has("categories") ? dash.get("categories") : new JsonArray());
            data.add("listVendors", dash != null && dash.has("vendors") ? dash.get("vendors") : new JsonArray());
            out.put("data", data);
            return out;
        });

        s.on("customer/SignupAffiliate", req -> {
            String mobile = req.p("MobileNo");
            if (mobile == null || mobile.length() != 10) return failure(400, "Invalid mobile number");
            for (JsonElement u : users) {
                if (mobile.equals(u.getAsJsonObject().get("mobileNo").getAsString())) {
                    return failure(400, "This mobile number is already registered");
                }
            }
            JsonObject signup = new JsonObject();
            for (Map.Entry<String, String> e : req.form.entrySet()) signup.addProperty(e.getKey(), e.getValue());
            account.getAsJsonArray("signups").add(signup);
            return success("Thank you, " + req.p("Name") + ". Our team will call you on " + mobile + ".");
        });

        s.on("customer/Password/Reset", req -> {
            JsonObject user = find(users, req.p("UserName"));
            if (user == null) return failure(400, "Unknown user name");
            String password = String.valueOf(100000 + new java.util.Random().nextInt(900000));
            user.addProperty("password", password);
            StubServer.sms(user.get("mobileNo").getAsString(), "Your new password is " + password);
            return success("A new password was sent to your registered mobile number");
        });

        s.on("customer/ChangePassword", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            if (!user.get("password").getAsString().equals(req.p("OldPassword"))) {
                return failure(400, "Old password is wrong");
            }
            user.addProperty("password", req.p("NewPassword"));
            return success("Password changed");
        });

        s.on("customer/CreateUsername", req -> {
            JsonObject user = s.user(req);
            if (user == null || user.get("userId").getAsInt() != Integer.parseInt(req.p("CustomerId"))) {
                return StubServer.unauthorized();
            }
            if (find(users, req.p("UserName")) != null) return failure(400, "This user name is taken");
            user.addProperty("userName", req.p("UserName"));
            user.addProperty("password", req.p("Password"));
            user.addProperty("updateUserInformation", false);
            return success("User name created. Please log in.");
        });

        s.on("customer/UpdateSession", req -> {
            JsonObject user = s.user(req);
            if (user == null) return StubServer.unauthorized();
            account.addProperty("lastBeacon", user.get("userId").getAsInt());
            return success("Session updated");
        });

        // offer images that push messages name: a banner in a colour of the offer's name
        s.on("Offers/([^/]+)\\.png", req -> {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new java.awt.Color(req.groups.get(0).hashCode() & 0xffffff));
            g.fillRect(0, 0, 64, 32);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return new StubServer.Resp(200, "image/png", png.toByteArray());
        });

        s.on("napi/register", req -> {
            if (!s.sessions.containsKey(req.p("sessionkey"))) return StubServer.unauthorized();
            JsonObject reg = new JsonObject();
            reg.addProperty("userid", req.p("userid"));
            reg.addProperty("registrationid", req.p("registrationid"));
            account.getAsJsonArray("pushRegistrations").add(reg);
            return success("Registered");
        });
    }

    static JsonObject find(JsonArray users, String userName) {
        for (JsonElement u : users) {
            if (userName != null && !userName.isEmpty() && userName.equalsIgnoreCase(u.getAsJsonObject().get("userName").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** The app's answer shape: status and Message. */
    public static Map<String, Object> success(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "Success");
        out.put("Message", message);
        return out;
    }

    public static StubServer.Resp failure(int code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "Failure");
        out.put("Message", message);
        return StubServer.Resp.json(code, out);
    }
}
