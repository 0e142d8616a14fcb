// A small working replacement for the company's sales-management server,
// used for running and testing the app here. Plain JDK, state kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: {@code SalesServer s = SalesServer.start(dataFile, 0); s.url(); s.stop();}
 * HTTPS is used when the data file (not {@link #set}) has https.keystore (PKCS12) and https.password.
 * Basic auth is required when basic.user and basic.password are set.
 */
public final class SalesServer {
    // Licence answers: always refused, hard-coded, never taken from settings.
    private static final String LICENCE = "SAML_IS_Enabled:false,mobile_license:false,speech_recognize:false,map_license:false";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, String> passphrases = new ConcurrentHashMap<>(); // user -> current passphrase
    private final Map<String, String> mobileIds = new ConcurrentHashMap<>();   // user -> accepted mobile id
    private final Map<String, String> issuedSso = new ConcurrentHashMap<>();   // unused token -> user
    private final Map<String, String> usedSso = new ConcurrentHashMap<>();     // logged-in token -> user
    private final String path;
    private final String scheme;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SalesServer(Path dataFile, int port) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        p.stringPropertyNames().forEach(k -> settings.put(k, p.getProperty(k)));
        String ctx = setting("path", "/esales");
        path = ctx.startsWith("/") ? ctx : "/" + ctx;
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        String ks = setting("https.keystore", "");
        if (!ks.isEmpty()) {
            Path base = dataFile.toAbsolutePath().getParent();
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(base.resolve(ks),
                    setting("https.password", "").toCharArray())));
            server = https;
            scheme = "https";
        } else {
            server = HttpServer.create(addr, 0);
            scheme = "http";
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static SalesServer start(Path dataFile, int port) throws Exception {
        return new SalesServer(dataFile, port);
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return scheme + "://127.0.0.1:" + port() + path; }

    /** Changes a setting (or a user.<id> password) at run time; path and https.* only apply at start. */
    public void set(String key, String value) { settings.put(key, value == null ? "" : value); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server.properties");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        SalesServer s = start(data, port);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SalesServer\"");
                send(ex, 401, "text/plain; charset=UTF-8", "Unauthorized");
                return;
            }
            String p = ex.getRequestURI().getPath();
            boolean app = p.equals(path) || p.equals(path + "-bp") || p.equals(path + "/") || p.equals(path + "-bp/");
            if (!app) {
                html(ex, 200, "<html><body><p>This is not the sales-management app server.</p></body></html>");
                return;
            }
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if ("POST".equals(ex.getRequestMethod()) && !"L".equals(q.get("pg"))) {
                send(ex, 200, "text/plain; charset=UTF-8", api(q));
            } else {
                page(ex, q);
            }
        }
    }

    private boolean authorized(HttpExchange ex) {
        String user = setting("basic.user", ""), pw = setting("basic.password", "");
        if (user.isEmpty() || pw.isEmpty()) return true;
        String want = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8));
        return want.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** Answers one app API POST with one line "key:value,...". */
    private String api(Map<String, String> q) {
        String action = q.getOrDefault("action", ""), id = q.getOrDefault("id", "");
        switch (action) {
            case "ssoIssue":
                if (!passwordOk(id, q.get("pw"))) return "errMsg:" + v(msg("wrong_password"));
                String token = token();
                issuedSso.put(token, id);
                return "ssoParam:" + token;
            case "mobid":
                return "mobid_check:" + mobidOk(q.getOrDefault("nm", ""), q.getOrDefault("mobid", ""));
            case "ssoApp":
                String user = issuedSso.remove(q.getOrDefault("ssoParam", ""));
                if (user == null) return fail("sso_refused");
                usedSso.put(q.get("ssoParam"), user);
                return loginOk(user, null);
            default:
                break;
        }
        if ("check".equals(action) && !q.containsKey("ssoParam")) {
            return "version:" + v(setting("version", "")) + ",dispName:" + v(setting("disp_name", ""))
                    + ",passwordResetEnable:" + bool("password_reset")
                    + ",no_mobile_license_err_msg:" + v(msg("no_licence"))
                    + ",enable_sso:" + bool("enable_sso") + ",enable_ldap:" + bool("enable_ldap")
                    + ",use_mobid_flag:" + v(setting("use_mobid_flag", "0")) + ","
                    + LICENCE + box();
        }
        if (q.containsKey("pap")) {
            String pap = q.get("pap");
            return !pap.isEmpty() && pap.equals(passphrases.get(id)) ? loginOk(id, pap) : fail("stale_passphrase");
        }
        if (!passwordOk(id, q.get("pw"))) return fail("wrong_password");
        String pass = null;
        if ("true".equals(q.get("appal")) && "true".equals(bool("auto_login"))) {
            pass = token();
            passphrases.put(id, pass); // replaces the user's earlier passphrase
        }
        return loginOk(id, pass);
    }

    private String loginOk(String user, String passphrase) {
        return "login:true,empCode:" + v(user) + common() + (passphrase == null ? "" : ",passphrase:" + passphrase);
    }

    private String fail(String msgKey) {
        return "login:false,errMsg:" + v(msg(msgKey)) + common();
    }

    private String common() {
        return ",version:" + v(setting("version", "")) + ",autoLoginEnable:" + bool("auto_login")
                + ",use_mobid_flag:" + v(setting("use_mobid_flag", "0"))
                + ",passwordResetEnable:" + bool("password_reset")
                + ",enable_sso:" + bool("enable_sso") + ",enable_ldap:" + bool("enable_ldap")
                + "," + LICENCE + ",no_mobile_license_err_msg:" + v(msg("no_licence")) + box();
    }

    private String box() {
        if (!"true".equals(bool("box.enabled"))) return ",boxstorage_enabled:false";
        return ",boxstorage_enabled:true,boxstorage_client_id:" + v(setting("box.client_id", ""))
                + ",boxstorage_client_secret:" + v(setting("box.client_secret", ""))
                + ",boxstorage_redirect_url:" + v(setting("box.redirect_url", ""))
                + (setting("box.custom_url", "").isEmpty() ? "" : ",boxstorage_custom_url:" + v(setting("box.custom_url", "")));
    }

    private boolean mobidOk(String user, String mobid) {
        if (mobid.isEmpty() || !settings.containsKey("user." + user)) return false;
        return mobid.equals(mobileIds.computeIfAbsent(user, u -> mobid));
    }

    // ---- pages (GET, or pg=L posted) ----

    private void page(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = pageUser(q);
        if ("true".equals(q.get("fg"))) {
            html(ex, 200, "<html><body><h1>パスワードの再設定</h1><p>Password reset.</p></body></html>");
        } else if ("bfd".equals(q.get("pg"))) {
            String nm = q.getOrDefault("nm", "");
            if (settings.containsKey("user." + nm) && sha256(nm).equals(q.get("token"))) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + nm + ".txt\"");
                send(ex, 200, "application/octet-stream", "Stub download for " + nm + "\n");
            } else {
                send(ex, 403, "text/plain; charset=UTF-8", "Forbidden");
            }
        } else if ("L".equals(q.get("pg")) && "true".equals(q.get("lo"))) {
            html(ex, 200, "<html><body id=\"app_login_page\"><p>ログアウトしました。 You have logged out.</p></body></html>");
        } else if ("L".equals(q.get("pg")) && user != null) {
            html(ex, 200, "<html><body><h1>" + esc(setting("disp_name", "")) + "</h1><p>ようこそ "
                    + esc(user) + " さん</p></body></html>");
        } else {
            html(ex, 200, "<html><body id=\"app_login_page\"><form method=\"get\"><input type=\"hidden\" name=\"pg\" value=\"L\">"
                    + "ID <input name=\"id\"> Password <input type=\"password\" name=\"pw\">"
                    + "<button>Login</button></form></body></html>");
        }
    }

    /** The user a main-page request is logged in as, or null. */
    private String pageUser(Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        if ("ssoApp".equals(q.get("action")) && q.containsKey("ssoParam")) return usedSso.get(q.get("ssoParam"));
        if (q.containsKey("pw")) return passwordOk(id, q.get("pw")) ? id : null;
        String pap = q.get("pap");
        return pap != null && !pap.isEmpty() && pap.equals(passphrases.get(id)) ? id : null;
    }

    // ---- helpers ----

    private boolean passwordOk(String id, String pw) {
        String want = settings.get("user." + id);
        return id != null && !id.isEmpty() && want != null && want.equals(pw);
    }

    private String setting(String key, String def) { return settings.getOrDefault(key, def).trim(); }

    private String bool(String key) { return String.valueOf(Boolean.parseBoolean(setting(key, "false"))); }

    private String msg(String name) { return setting("msg." + name, name); }

    /** Answer values must not contain ',' (the app splits on it). */
    private static String v(String s) { return s.replace(",", "，").replace("\n", " "); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), val = i < 0 ? "" : pair.substring(i + 1);
            m.put(decode(k), decode(val));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // raw, not URL-encoded text
        }
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=UTF-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
