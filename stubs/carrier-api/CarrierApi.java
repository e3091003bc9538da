/*
 * Stand-in for the carrier's REST API (accounts, balances, top-ups, sign-up and passwords),
 * which can't be reached from here. JDK only: run it with `java stubs/carrier-api/CarrierApi.java`
 * from the repo root. It serves http on 127.0.0.1:80 and https on 127.0.0.1:443 for every host
 * of stubs/hosts, starting from seed.txt beside it. The SMS it "sends" go to its output and to
 * target/sms.log. Its TLS keystore (target/stub-keystore.p12) is made with keytool when absent.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CarrierApi implements HttpHandler {
	static final String KEYSTORE = "target/stub-keystore.p12", PASS = "changeit";

	static class Account {
		String number, appPassword, webPassword, payType, subscriptionId = "";
		long balanceCents;
		String[] card; // number, month, year, type
		String[] plan;
		String activationCode, resetCode;
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, long[]> vouchers = new HashMap<>(); // code -> {value in cents, used}
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		CarrierApi api = new CarrierApi();
		api.load(Path.of(args.length > 0 ? args[0] : "stubs/carrier-api/seed.txt"));
		makeKeystore();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", api);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", api);
		http.start();
		https.start();
		System.out.println("Carrier API stand-in on 127.0.0.1:80 and :443");
	}

	static void makeKeystore() throws Exception {
		if (new File(KEYSTORE).exists()) {
			return;
		}
		new File(KEYSTORE).getParentFile().mkdirs();
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String line : Files.readAllLines(Path.of("stubs/hosts"))) {
			if (line.startsWith("127.0.0.1")) {
				for (String host : line.substring(9).trim().split("\\s+")) {
					san.append(",dns:").append(host);
				}
			}
		}
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12",
				"-storepass", PASS, "-keypass", PASS, "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
				"-dname", "CN=carrier-api-stand-in", "-ext", san.toString()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
	}

	static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	void load(Path seed) throws IOException {
		for (String line : Files.readAllLines(seed)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.number = f[1];
				a.appPassword = f[2].equals("-") ? null : f[2];
				a.webPassword = f[3];
				a.payType = f[4];
				a.balanceCents = cents(f[5]);
				accounts.put(a.number, a);
			} else if (f[0].equals("plan")) {
				accounts.get(f[1]).plan = java.util.Arrays.copyOfRange(f, 2, f.length);
			} else if (f[0].equals("voucher")) {
				vouchers.put(f[1], new long[] {cents(f[2]), Long.parseLong(f[3])});
			}
		}
	}

	static long cents(String amount) {
		return Math.round(Double.parseDouble(amount) * 100);
	}

	static String money(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	static String json(String... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":\"")
					.append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append('}').toString();
	}

	/** The value of a field anywhere in a JSON body (the app's field names are unique). */
	static String field(String body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(body);
		if (!m.find()) {
			return "";
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	void sms(String number, String text) throws IOException {
		String line = "SMS to " + number + ": " + text;
		System.out.println(line);
		new File("target").mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter("target/sms.log", true))) {
			out.println(line);
		}
	}

	String code() {
		return String.valueOf(100000 + random.nextInt(900000));
	}

	String password() {
		return "pw" + (10000 + random.nextInt(90000));
	}

	static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (d < 0 || d > 9) {
				return false;
			}
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return number.length() >= 12 && sum % 10 == 0;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] p = ex.getRequestURI().getRawPath().split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
		}
		String[] reply;
		synchronized (this) {
			reply = answer(ex.getRequestMethod(), p, body, ex.getRequestURI().getRawPath().endsWith("/"));
		}
		byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply[1].startsWith("{") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(Integer.parseInt(reply[0]), out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Answers one request: {status, body}. p[0] is "", p[1] "v1". */
	String[] answer(String method, String[] p, String body, boolean trailingSlash) throws IOException {
		String op = p.length > 2 ? p[2] : "";
		Account a = p.length > 3 ? accounts.get(p[3]) : null;
		if (method.equals("GET")) {
			switch (op) {
			case "mobile":
				return ok(a == null ? "" : json("MobileNo", a.number, "SubscriptionId", a.subscriptionId,
						"PayType", a.payType, "Balance", money(a.balanceCents)));
			case "user":
				return ok(a == null || a.appPassword == null ? "" : json("UserId", a.number, "UserPassword", a.appPassword));
			case "weblogin":
				if (a == null) {
					return ok(json("ErrMsg", "Unknown mobile number"));
				}
				return ok(json("ErrMsg", a.webPassword.equals(p[4]) ? "OK" : "Invalid password"));
			case "register":
				if (a == null) {
					return new String[] {"404", "Unknown mobile number"};
				}
				a.activationCode = code();
				sms(a.number, "Your activation code is " + a.activationCode);
				return ok("Activation code sent");
			case "activated":
				if (a == null) {
					return ok("");
				}
				if (a.appPassword != null) {
					return ok("User already exists");
				}
				if (a.activationCode == null || !a.activationCode.equals(p[4])) {
					return ok("");
				}
				a.activationCode = null;
				a.appPassword = password();
				return ok("Account activated. Password: " + a.appPassword);
			case "chgpwd":
				if (a == null || a.appPassword == null || !a.appPassword.equals(p[4])) {
					return new String[] {"401", "Wrong password"};
				}
				a.appPassword = p[5];
				if (p.length > 7 && p[7].equals("changewebpwd")) {
					a.webPassword = p[5];
				}
				return ok("Password changed");
			case "forgot":
				if (a == null || a.appPassword == null) {
					return new String[] {"404", "Unknown account"};
				}
				a.resetCode = code();
				sms(a.number, "Your password reset code is " + a.resetCode);
				return ok("Reset code sent");
			case "confirm":
				for (Account each : accounts.values()) {
					if (p.length > 3 && p[3].equals(each.resetCode)) {
						each.resetCode = null;
						each.appPassword = password();
						sms(each.number, "Your new password is " + each.appPassword);
						return ok("Your new password has been sent by SMS");
					}
				}
				return new String[] {"400", "Invalid reset code"};
			case "monthlyplan":
				if (a == null || a.plan == null) {
					return ok("");
				}
				String[] k = {"Remaining_Min", "text", "data", "v2v_minutes", "v2v_text", "Bill_Summary",
						"Out_Of_Plan_Spend", "Out_Of_Plan_Remain", "Status", "Bill_Date"};
				String[] pairs = new String[k.length * 2 + 4];
				for (int i = 0; i < k.length; i++) {
					pairs[2 * i] = k[i];
					pairs[2 * i + 1] = a.plan[i];
				}
				pairs[20] = "Code";
				pairs[21] = "0";
				pairs[22] = "Message";
				pairs[23] = "OK";
				return ok(json(pairs));
			}
		} else if (method.equals("POST")) {
			switch (op) {
			case "sms":
				sms(field(body, "RecipientId"), field(body, "Message"));
				return ok("Message sent");
			case "voucher-topup": {
				Account to = accounts.get(field(body, "mobileno"));
				long[] v = vouchers.get(field(body, "vouchercode"));
				if (to == null || v == null) {
					return ok(json("Code", "1", "Message", "Invalid voucher code"));
				}
				if (v[1] == 1) {
					return ok(json("Code", "2", "Message", "This voucher has already been used"));
				}
				v[1] = 1;
				to.balanceCents += v[0];
				return ok(json("Code", "0", "Message", "Voucher top up of " + money(v[0]) + " done"));
			}
			case "topup":
				return trailingSlash ? topupSaved(body) : topupCard(body);
			case "payment-register":
				for (Account each : accounts.values()) {
					if (each.card != null && each.subscriptionId.equals(field(body, "SubscriptionId"))) {
						return ok(json("CardAccountNumber", each.card[0], "CardExpirationMonth", each.card[1],
								"CardExpirationYear", each.card[2], "CardType", each.card[3]));
					}
				}
				return ok("");
			}
		}
		return new String[] {"404", "Not found"};
	}

	String[] topupCard(String body) {
		Account to = accounts.get(field(body, "MobileNo"));
		String number = field(body, "AccountNumber");
		String amount = field(body, "GrandTotalAmount");
		boolean valid = to != null && luhn(number) && amount.matches("[0-9]+");
		try {
			valid = valid && !YearMonth.of(Integer.parseInt(field(body, "ExpirationYear")),
					Integer.parseInt(field(body, "ExpirationMonth"))).isBefore(YearMonth.now());
		} catch (RuntimeException e) {
			valid = false;
		}
		if (!valid) {
			return ok(json("Decision", "REJECT", "Message", "Card declined"));
		}
		to.balanceCents += Long.parseLong(amount) * 100;
		to.card = new String[] {"XXXXXXXXXXXX" + number.substring(number.length() - 4), field(body, "ExpirationMonth"),
				field(body, "ExpirationYear"), "001"};
		if (to.subscriptionId.isEmpty()) {
			to.subscriptionId = String.valueOf(1000000000L + (random.nextLong() & 0xffffffL));
		}
		return ok(json("Decision", "ACCEPT", "Message", "Successful transaction", "SubscriptionId", to.subscriptionId));
	}

	String[] topupSaved(String body) {
		String amount = field(body, "amount");
		for (Account each : accounts.values()) {
			if (each.card != null && each.subscriptionId.equals(field(body, "subscriptionid")) && amount.matches("[0-9]+")) {
				each.balanceCents += Long.parseLong(amount) * 100;
				return ok(json("Code", "0", "Message", "Top up of " + amount + " done"));
			}
		}
		return ok(json("Code", "1", "Message", "No saved card for this subscription"));
	}

	static String[] ok(String body) {
		return new String[] {"200", body};
	}
}
