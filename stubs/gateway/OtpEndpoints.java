/*
 * Part of the stand-in payment gateway (see StandInGateway): the OTP flow's endpoints, under the
 * payment URL that otpPaymentUrl() gives. Each payment gets a reference id and an OTP that is sent
 * as an SMS (printed, and kept as the phone's inbox); the OTP is checked and its attempts counted.
 * A payment is charged the posted amount, less the discount of an instant-discount offer that it
 * names (StandInGateway.chargedAmount).
 * A card payment goes by its card's bin; an EMI payment with no card, or with a Bajaj EMI card
 * number alone, goes by an OTP to the payment's phone, from the lender of its bank code.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OtpEndpoints implements HttpHandler {

    /** An OTP payment: pending until the right OTP, no attempts left, or a cancel. */
    private static final class Payment {
        String key, txnId, amount, phone, referenceId, otp, status = "pending";
        int attemptsLeft = 3, resendsLeft = 2;
    }

    final String base;
    final Map<String, String> sms = new ConcurrentHashMap<>();
    private final StandInGateway gateway;
    private final Map<String, Payment> byReference = new ConcurrentHashMap<>();
    private final Map<String, Payment> byTxnId = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    OtpEndpoints(StandInGateway gateway, String base) {
        this.gateway = gateway;
        this.base = base;
    }

    String statusOf(String txnId) {
        Payment payment = byTxnId.get(txnId);
        return payment == null ? null : payment.status;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/otp/".length());
        try {
            if (path.isEmpty()) {
                initiate(exchange, StandInGateway.form(exchange));
            } else if (path.equals("submitOtp")) {
                json(exchange, submit(StandInGateway.form(exchange)));
            } else if (path.equals("resendOtp")) {
                json(exchange, resend(StandInGateway.form(exchange)));
            } else if (path.equals("payuAuth")) {
                json(exchange, cancel(byReference.get(StandInGateway.query(exchange).get("mihpayid"))));
            } else if (path.endsWith("/paytxn")) {
                json(exchange, cancel(byReference.get(path.substring(0, path.length() - "/paytxn".length()))));
            } else if (path.equals("checkSecureTxnStatus")) {
                json(exchange, status(exchange));
            } else if (path.equals("issuer")) {
                bankPage(exchange, byReference.get(StandInGateway.form(exchange).get("MD")), null);
            } else if (path.startsWith("acs/")) {
                Payment payment = byReference.get(path.substring("acs/".length()));
                String otp = "POST".equals(exchange.getRequestMethod()) ? StandInGateway.form(exchange).get("otp") : null;
                bankPage(exchange, payment, otp == null ? null : check(payment, otp));
            } else {
                StandInGateway.send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            StandInGateway.send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void initiate(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        if (!gateway.paymentHashMatches(form)) {
            json(exchange, new JSONObject().put("error", "EX087").put("message", "Invalid hash"));
            return;
        }
        StandInGateway.Bin bin = StandInGateway.bin(form.get("ccnum"));
        if (bin == null && isPhoneEmi(form)) {
            bin = new StandInGateway.Bin("", "emi", form.get("bankcode"), "", null, "native");
        }
        if (!"4".equals(form.get("txn_s2s_flow")) || bin == null) {
            json(exchange, new JSONObject().put("error", "E1003").put("message", "Invalid card or flow"));
            return;
        }
        if ("down".equals(bin.otpFlow)) {
            // The 504 comes back at once here, with no wait, whereas a gateway whose bank does not
            // answer sends its timeout only after its own wait runs out.
            byte[] page = "<html><body>504 Gateway Timeout</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            StandInGateway.send(exchange, 504, page);
            return;
        }
        Payment payment = new Payment();
        payment.key = form.get("key");
        payment.txnId = form.get("txnid");
        payment.amount = gateway.chargedAmount(form);
        payment.phone = form.get("phone");
        payment.referenceId = UUID.randomUUID().toString().replace("-", "");
        JSONObject status = new JSONObject().put("referenceId", payment.referenceId);
        JSONObject answer = new JSONObject().put("status", status);
        if ("none".equals(bin.otpFlow)) {
            payment.status = "failure";
            status.put("result", "failure").put("enrollment", "Not Enrolled");
            answer.put("payment", new JSONObject().put("title", "Card not enrolled"));
        } else {
            status.put("result", "pending").put("enrollment", "Enrolled");
            sendOtp(payment, bin.issuer);
            boolean secure = form.getOrDefault("additional_param", "").contains("\"seamless_sdk\":\"0\"");
            JSONObject acs = new JSONObject();
            if (secure || "template".equals(bin.otpFlow)) {
                String page = base + "acs/" + payment.referenceId;
                acs.put("acsTemplate", secure ? page : Base64.getEncoder().encodeToString(
                        pageHtml(payment, "Enter the OTP sent by " + bin.issuer, page).getBytes(StandardCharsets.UTF_8)));
            } else if ("issuer".equals(bin.otpFlow)) {
                // paReq here is only the txnid and amount joined by a bar and then Base64-encoded,
                // whereas a 3-D Secure 1 PaReq is a deflated, Base64-encoded XML message.
                acs.put("issuerUrl", base + "issuer").put("form", new JSONObject().put("md", payment.referenceId)
                        .put("paReq", Base64.getEncoder().encodeToString((payment.txnId + "|" + payment.amount)
                                .getBytes(StandardCharsets.UTF_8))).put("termUrl", form.get("surl")));
            } else {
                acs.put("submitOtpUrl", base + "submitOtp").put("resendOtpUrl", base + "resendOtp");
            }
            answer.put("payment", new JSONObject().put("title", "OTP sent").put("subtitle", "by " + bin.issuer)
                    .put("acsRequired", !"issuer".equals(bin.otpFlow) && !"template".equals(bin.otpFlow)))
                    .put("acs", acs);
        }
        byReference.put(payment.referenceId, payment);
        byTxnId.put(payment.txnId, payment);
        json(exchange, answer);
    }

    private static boolean isPhoneEmi(Map<String, String> form) {
        String card = form.getOrDefault("ccnum", "");
        return "EMI".equals(form.get("pg")) && !form.getOrDefault("phone", "").isEmpty()
                && (card.isEmpty() || card.matches("203040\\d{10}") && !form.containsKey("ccvv"));
    }

    private void sendOtp(Payment payment, String issuer) {
        payment.otp = String.format("%06d", random.nextInt(1_000_000));
        String text = payment.otp + " is the OTP for your payment of Rs " + payment.amount + " to " + payment.key
                + " (" + issuer + ", ref " + payment.referenceId + ")"
                + (payment.phone == null ? "" : ", sent to " + payment.phone);
        sms.put(payment.referenceId, text);
        System.out.println("[stand-in gateway] SMS: " + text);
    }

    /** "success", or the failure message; the payment fails when no attempt is left. */
    private String check(Payment payment, String otp) {
        if (payment == null || !"pending".equals(payment.status)) {
            return "Transaction is " + (payment == null ? "unknown" : payment.status);
        }
        if (payment.otp.equals(otp)) {
            payment.status = "success";
            return "success";
        }
        payment.attemptsLeft--;
        if (payment.attemptsLeft == 0) {
            payment.status = "failure";
            return "Incorrect OTP, no attempts left";
        }
        return "Incorrect OTP, " + payment.attemptsLeft + " attempts left";
    }

    private JSONObject submit(Map<String, String> form) throws JSONException {
        Payment payment = byReference.get(form.getOrDefault("referenceId", ""));
        String outcome = check(payment, form.get("otp"));
        boolean success = "success".equals(outcome);
        JSONObject transaction = new JSONObject().put("status", success ? "success" : "failed")
                .put("amount", success ? payment.amount : null)
                .put("attemptsLeft", payment == null ? 0 : payment.attemptsLeft);
        return new JSONObject().put("result", new JSONObject().put("transaction", transaction)
                .put("message", success ? "Payment successful" : outcome));
    }

    private JSONObject resend(Map<String, String> form) throws JSONException {
        Payment payment = byReference.get(form.getOrDefault("referenceId", ""));
        if (payment == null || !"pending".equals(payment.status) || payment.resendsLeft == 0) {
            return new JSONObject().put("result", new JSONObject().put("message", "OTP cannot be resent"));
        }
        payment.resendsLeft--;
        sendOtp(payment, "your bank");
        return new JSONObject().put("result", new JSONObject()
                .put("transaction", new JSONObject().put("attemptsLeft", payment.resendsLeft)).put("message", "OTP resent"));
    }

    private JSONObject cancel(Payment payment) throws JSONException {
        if (payment == null || !"pending".equals(payment.status)) {
            return new JSONObject().put("status", "failed").put("message", "Nothing to cancel");
        }
        payment.status = "cancelled";
        return new JSONObject().put("status", "cancelled").put("txnid", payment.txnId);
    }


    private JSONObject status(HttpExchange exchange) throws IOException, JSONException {
        String key = StandInGateway.query(exchange).get("key");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONArray txnIds = new JSONObject(body).getJSONArray("txnId");
        JSONObject details = new JSONObject();
        for (int i = 0; i < txnIds.length(); i++) {
            Payment payment = byTxnId.get(txnIds.getString(i));
            if (payment != null && payment.key.equals(key)) {
                details.put(payment.txnId, new JSONObject().put("status", payment.status).put("mihpayid", payment.referenceId));
            }
        }
        return new JSONObject().put("status", details.length() > 0 ? 1 : 0).put("transaction_details", details);
    }

    /** The bank's OTP page. */
    private void bankPage(HttpExchange exchange, Payment payment, String outcome) throws IOException {
        if (payment == null) {
            StandInGateway.send(exchange, 404, new byte[0]);
            return;
        }
        String message = outcome == null ? "Enter the OTP sent to your phone"
                : "success".equals(outcome) ? "Payment successful" : outcome;
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        StandInGateway.send(exchange, 200, pageHtml(payment, message, base + "acs/" + payment.referenceId)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String pageHtml(Payment payment, String message, String action) {
        return "<html><body><p>Rs " + payment.amount + "</p><p>" + message + "</p><form method=\"post\" action=\""
                + action + "\"><input name=\"otp\"/><button>Submit</button></form></body></html>";
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        StandInGateway.send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
