/*
 * Stand-in for the payment gateway, which cannot be had here. It runs in the process of a test or
 * an example and serves https on 127.0.0.1:443 for every host in stubs/hosts, with the self-signed
 * certificate that the build makes, and the OTP flow's endpoints over http on a free loopback port
 * (OtpEndpoints). Every answer is computed from the request: hashes are checked
 * with the salt of the merchant key, cards are looked up in a small table of bins, an OTP payment
 * that names a merchant's instant-discount offer is charged less the discount, and a transaction's
 * status follows from what happened to it.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInGateway {

    /** A card range the gateway knows: its issuer, and how its 3DS2 authentication goes. */
    static final class Bin {
        final String scheme, category, issuer, messageVersion, transStatus, otpFlow;

        Bin(String scheme, String category, String issuer, String messageVersion, String transStatus, String otpFlow) {
            this.scheme = scheme;
            this.category = category;
            this.issuer = issuer;
            this.messageVersion = messageVersion;
            this.transStatus = transStatus;
            this.otpFlow = otpFlow;
        }
    }

    private record Offer(boolean instantDiscount, double discount) {
    }

    /** What happened to a payment. */
    private static final class Txn {
        String key, txnId, amount, referenceId, transStatus, cavv, eci, status;
        boolean authenticationOnly;
    }

    /**
     * Bins by first six digits. transStatus is the 3DS2 outcome: Y frictionless, C challenge, N
     * declined, none for a card enrolled in 3DS1 only. otpFlow is how the OTP flow takes the OTP:
     * native (in the app), issuer (the bank's page at an issuer URL), template (a bank page sent as
     * HTML), none (card not enrolled), down (the bank does not answer).
     */
    static final Map<String, Bin> BINS = new LinkedHashMap<>();

    static {
        BINS.put("401200", new Bin("VISA", "creditcard", "HDFC Bank", "2.2.0", "Y", "native"));
        BINS.put("512345", new Bin("MASTERCARD", "creditcard", "ICICI Bank", "2.1.0", "C", "issuer"));
        BINS.put("457392", new Bin("VISA", "debitcard", "Axis Bank", "2.2.0", "N", "template"));
        BINS.put("438628", new Bin("VISA", "creditcard", "State Bank", "1.0.2", null, "none"));
        BINS.put("652150", new Bin("RUPAY", "debitcard", "Canara Bank", "", null, "native"));
        BINS.put("411111", new Bin("VISA", "creditcard", "Test Bank", "", null, "down"));
    }

    static Bin bin(String cardNumber) {
        return cardNumber == null || cardNumber.length() < 6 ? null : BINS.get(cardNumber.substring(0, 6));
    }

    private static StandInGateway instance;

    private final Map<String, String> salts = new ConcurrentHashMap<>();
    /** A merchant's offers by merchant key, then offer key. */
    private final Map<String, Map<String, Offer>> offers = new ConcurrentHashMap<>();
    private OtpEndpoints otp;
    private final Map<String, Txn> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> txnIdByReference = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInGateway() {
    }

    /** Starts the gateway once per process; later calls return the running one. */
    public static synchronized StandInGateway start() throws Exception {
        if (instance == null) {
            StandInGateway gateway = new StandInGateway();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            gateway.route(https);
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in-gateway");
                thread.setDaemon(true);
                return thread;
            }));
            https.start();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            gateway.otp = new OtpEndpoints(gateway, "http://127.0.0.1:" + http.getAddress().getPort() + "/otp/");
            http.createContext("/otp/", gateway.otp);
            http.setExecutor(https.getExecutor());
            http.start();
            instance = gateway;
        }
        return instance;
    }

    /** Lets a merchant key in, with the salt its hashes are checked with. */
    public void addMerchant(String key, String salt) {
        salts.put(key, salt);
    }

    /** Lets in an offer of the merchant key: an instant discount takes its discount off the amount. */
    public void addOffer(String key, String offerKey, boolean instantDiscount, double discount) {
        offers.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(offerKey, new Offer(instantDiscount, discount));
    }

    /** The posted amount, less the discount of the merchant's instant-discount offer that the post names. */
    String chargedAmount(Map<String, String> form) {
        Offer offer = offers.getOrDefault(form.get("key"), Map.of()).get(form.getOrDefault("offer_key", ""));
        return offer == null || !offer.instantDiscount ? form.get("amount")
                : new BigDecimal(form.get("amount")).subtract(BigDecimal.valueOf(offer.discount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The OTP flow's payment URL: the other calls of that flow go to paths below it. */
    public String otpPaymentUrl() {
        return otp.base;
    }

    /** The last SMS sent for a payment, as the cardholder's phone shows it. */
    public String smsFor(String referenceId) {
        return otp.sms.get(referenceId);
    }

    /** An OTP payment's status: pending, success, failure or cancelled. */
    public String otpStatus(String txnId) {
        return otp.statusOf(txnId);
    }

    private void route(HttpServer server) {
        server.createContext("/merchant/postservice.php", json(e -> binInfo(form(e))));
        server.createContext("/_payment", exchange -> {
            Map<String, String> form = form(exchange);
            if ("4".equals(form.get("txn_s2s_flow"))) {
                json(e -> payment(form)).handle(exchange);
            } else {
                bankPage(exchange, form);
            }
        });
        server.createContext("/AuthorizeTransaction.php", json(e -> authorize(form(e))));
        server.createContext("/decoupled/AuthData", json(this::authData));
        server.createContext("/js/bank.js", this::bankScript);
    }

    private JSONObject binInfo(Map<String, String> form) throws JSONException {
        if (!"getBinInfo".equals(form.get("command"))) {
            return new JSONObject().put("status", 0).put("msg", "Invalid command");
        }
        if (!hashMatches(form.get("key"), form.get("hash"), form.get("key") + "|getBinInfo|" + form.get("var1") + "|")) {
            return new JSONObject().put("status", 0).put("msg", "Invalid Hash.");
        }
        String number = form.getOrDefault("var2", "");
        Bin bin = bin(number);
        if (bin == null) {
            return new JSONObject().put("status", 0).put("msg", "Invalid bin");
        }
        // Every bin is reported as domestic, not an ATM-PIN card and with no OTP on the fly,
        // whatever the card, while a real bin lookup answers these per card range.
        JSONObject data = new JSONObject()
                .put("card_type", bin.scheme).put("is_domestic", "1").put("is_atmpin_card", "0")
                .put("issuing_bank", bin.issuer).put("bin", number.substring(0, 6)).put("category", bin.category)
                .put("is_otp_on_the_fly", 0).put("is_si_supported", "creditcard".equals(bin.category) ? 1 : 0)
                .put("messageVersion", bin.messageVersion);
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("bins_data", data));
    }

    private JSONObject payment(Map<String, String> form) throws JSONException {
        if (!paymentHashMatches(form)) {
            return new JSONObject().put("error", "EX087").put("message", "Invalid hash");
        }
        String key = form.get("key");
        if (transactions.containsKey(form.get("txnid"))) {
            return new JSONObject().put("error", "EX092").put("message", "Duplicate transaction id");
        }
        Bin bin = bin(form.get("ccnum"));
        if (bin == null || bin.transStatus == null) {
            return meta("E1001", "Card is not enrolled for 3DS2 authentication");
        }
        if (form.get("sdk_info") == null) {
            return meta("E1002", "Device details (sdk_info) are missing");
        }
        Txn txn = new Txn();
        txn.key = key;
        txn.txnId = form.get("txnid");
        txn.amount = form.get("amount");
        txn.referenceId = UUID.randomUUID().toString().replace("-", "");
        txn.transStatus = bin.transStatus;
        txn.authenticationOnly = "2".equals(form.get("auth_only"));
        txn.status = "pending";
        JSONObject postToBank = new JSONObject()
                .put("referenceId", txn.referenceId)
                .put("threeDSVersion", form.get("threeDSVersion"))
                .put("threeDSTransStatus", bin.transStatus)
                .put("threeDSTransID", UUID.randomUUID().toString())
                .put("threeDSServerTransID", UUID.randomUUID().toString());
        if ("Y".equals(bin.transStatus)) {
            // The cavv is 20 random bytes, Base64-encoded: it has a real CAVV's length and
            // encoding, but no issuer's ACS computes it, and the shown code only stores it and
            // hands it back from authData.
            txn.cavv = randomBase64(20);
            txn.eci = "VISA".equals(bin.scheme) ? "05" : "02";
            postToBank.put("cavv", txn.cavv).put("eci", txn.eci);
        } else if ("C".equals(bin.transStatus)) {
            String acsTransId = UUID.randomUUID().toString();
            // Here acsSignedContent is unsigned JSON with a fixed placeholder acsURL,
            // Base64url-encoded, and the acsReferenceNumber is fixed too, whereas in 3DS2 the ACS
            // sends a JWS signed with its own key, so a client that verifies that signature cannot
            // verify this one.
            String content = new JSONObject().put("acsTransID", acsTransId)
                    .put("acsURL", "https://acs-simulator.example/challenge").toString();
            postToBank.put("acsTransID", acsTransId).put("acsReferenceNumber", "3DS_STAND_IN_ACS")
                    .put("acsSignedContent", Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        } else {
            postToBank.put("threeDSTransStatusReason", "01");
        }
        transactions.put(txn.txnId, txn);
        txnIdByReference.put(txn.referenceId, txn.txnId);
        return new JSONObject().put("metaData", new JSONObject().put("statusCode", "E000"))
                .put("result", new JSONObject().put("postToBank", postToBank));
    }

    /**
     * The 3DS1 page of a payment posted without the 3DS2 flow: the cardholder pays, declines or
     * cancels there, and the page reports to the app's JavaScript interface "PayU".
     */
    private void bankPage(HttpExchange exchange, Map<String, String> form) throws IOException {
        String body;
        Bin bin = bin(form.get("ccnum"));
        if (!paymentHashMatches(form) || bin == null) {
            String error = bin == null ? "{error: 'E1003', message: 'Invalid card'}" : "{error: 'EX087', message: 'Invalid hash'}";
            body = "<script>PayU.onPayuFailure(JSON.stringify(" + error + "))</script>";
        } else {
            body = "<h3>" + bin.issuer + " secure payment</h3><p>Pay Rs " + form.get("amount") + " to " + form.get("key") + "</p>"
                    + "<script>var result = {txnid: '" + form.get("txnid") + "', amount: '" + form.get("amount") + "', mode: '3DS1'};"
                    + "function pay(status) { result.status = status; var r = JSON.stringify(result);"
                    + " if (status == 'success') PayU.onSuccess(r); else PayU.onFailure(r); }</script>"
                    + "<button onclick=\"pay('success')\">Pay</button><button onclick=\"pay('failure')\">Decline</button>"
                    + "<button onclick=\"PayU.onCancel()\">Cancel</button>";
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        send(exchange, 200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject authorize(Map<String, String> form) throws JSONException {
        String key = form.get("key");
        String hashString = key + "|authorizePayment|" + form.get("txnid") + "|" + form.get("amount") + "|";
        if (!hashMatches(key, form.get("hash"), hashString)) {
            return meta("E1005", "Invalid hash");
        }
        Txn txn = transactions.get(form.getOrDefault("txnid", ""));
        if (txn == null || !txn.key.equals(key)) {
            return meta("E1006", "Transaction not found");
        }
        if (!txn.amount.equals(form.get("amount"))) {
            return meta("E1007", "Amount does not match the transaction");
        }
        if (txn.authenticationOnly) {
            return meta("E1010", "Transaction is for authentication only");
        }
        if (!"pending".equals(txn.status) || !("Y".equals(txn.transStatus) || "C".equals(txn.transStatus))) {
            return meta("E1008", "Transaction cannot be authorized in status " + txn.status + "/" + txn.transStatus);
        }
        txn.status = "success";
        return meta("E000", "No Error").put("result", new JSONObject()
                .put("txnid", txn.txnId).put("mihpayid", txn.referenceId).put("amount", txn.amount).put("status", txn.status));
    }

    private JSONObject authData(HttpExchange exchange) throws JSONException {
        String referenceId = query(exchange).getOrDefault("referenceId", "");
        String txnId = txnIdByReference.get(referenceId);
        Txn txn = txnId == null ? null : transactions.get(txnId);
        if (txn == null) {
            return new JSONObject().put("status", "FAILURE").put("errorMessage", "Invalid referenceId");
        }
        String key = exchange.getRequestHeaders().getFirst("key");
        String hashString = "authenticatePayment|" + txn.txnId + "|" + referenceId + "|"
                + exchange.getRequestHeaders().getFirst("Date") + "|";
        if (!txn.key.equals(key) || !hashMatches(key, exchange.getRequestHeaders().getFirst("hash"), hashString)) {
            return new JSONObject().put("status", "FAILURE").put("errorMessage", "Invalid hash");
        }
        if ("N".equals(txn.transStatus)) {
            return new JSONObject().put("status", "FAILURE").put("errorMessage", "Authentication failed");
        }
        return new JSONObject().put("status", "SUCCESS").put("txnid", txn.txnId).put("referenceId", referenceId)
                .put("threeDSTransStatus", txn.transStatus).put("cavv", txn.cavv).put("eci", txn.eci);
    }

    /** The issuer's page script, served gzipped as a .gz file is. */
    private void bankScript(HttpExchange exchange) throws IOException {
        String script = "window.bankPage = { host: '" + exchange.getRequestHeaders().getFirst("Host")
                + "', otpLength: 6 };\n";
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(script.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/gzip");
        send(exchange, 200, gzipped.toByteArray());
    }

    boolean paymentHashMatches(Map<String, String> form) {
        String hashString = form.get("key") + "|" + form.get("txnid") + "|" + form.get("amount") + "|"
                + form.get("productinfo") + "|" + form.get("firstname") + "|" + form.get("email") + "|||||||||||";
        return hashMatches(form.get("key"), form.get("hash"), hashString);
    }

    private boolean hashMatches(String key, String hash, String hashString) {
        String salt = key == null ? null : salts.get(key);
        return salt != null && hash != null && hash.equalsIgnoreCase(sha512(hashString + salt));
    }

    private static JSONObject meta(String statusCode, String message) throws JSONException {
        return new JSONObject().put("metaData", new JSONObject().put("statusCode", statusCode).put("message", message));
    }

    private String randomBase64(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }

    private interface Endpoint {
        JSONObject answer(HttpExchange exchange) throws IOException, JSONException;
    }

    /** Answers with the endpoint's JSON, or with a 500 when the request cannot be read. */
    private static HttpHandler json(Endpoint endpoint) {
        return exchange -> {
            try {
                JSONObject body = endpoint.answer(exchange);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | RuntimeException e) {
                send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return decode(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return decode(raw == null ? "" : raw);
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String sha512(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gateway.keystore", "target/gateway.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
