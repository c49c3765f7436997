/*
 * A plain stand-in for the home router ("the box") that the app drives over HTTP. It is not the
 * real device: one program on the JDK's HTTP server, listening on 127.0.0.1, that holds a small
 * state loaded from a seed file (stubs/seed.txt) and computes every answer from it; changes live in
 * memory. Run it on its own: java stubs/box/BoxStandIn.java PORT FIRMWARE stubs/seed.txt
 */
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class BoxStandIn
{
	private static final String NONE = "&nbsp;\u2014&nbsp;";
	private static final String[] DAYS = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

	private final HttpServer server;
	private final String firmware;
	private final Random random = new Random();
	private final Set<String> sessions = new HashSet<>();
	private String user = "", password = "", challenge;
	/** Each record is the seed line's fields, changed in place. */
	private final Map<String, String[]> devices = new LinkedHashMap<>(), profiles = new LinkedHashMap<>(), allowedIps = new LinkedHashMap<>();
	private final Map<Integer, String[]> callLocks = new LinkedHashMap<>();
	private final Map<Integer, String> phonebooks = new LinkedHashMap<>();
	private final List<String[]> entries = new ArrayList<>();
	private final List<String> tickets = new ArrayList<>();
	/** The numbers the dial helper was asked to dial, in order. */
	public final List<String> dialled = new ArrayList<>();

	public BoxStandIn(int port, String firmware, Path seed) throws IOException
	{
		this.firmware = firmware;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8))
		{
			String[] f = line.split("\\|", -1);
			switch (line.startsWith("#") ? "" : f[0])
			{
				case "user": user = f[1]; break;
				case "password": password = f[1]; break;
				case "device": devices.put(f[1], new String[] { f[1], f[2], f[3], f[4], f[5], f[6], f[7], "0" }); break;
				case "profile": profiles.put(f[1], java.util.Arrays.copyOfRange(f, 1, f.length)); break;
				case "ticket": tickets.add(f[1]); break;
				case "allowedip": allowedIps.put(f[1], new String[] { f[1], f[2], f[3] }); break;
				case "calllock": callLocks.put(Integer.parseInt(f[1]), new String[] { f[2], f[3] }); break;
				case "phonebook": phonebooks.put(Integer.parseInt(f[1]), f[2]); break;
				case "entry": entries.add(new String[] { f[1], f[2], f[3], f[4], f[5] }); break;
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private static Map<String, String> params(String text)
	{
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv[0].length() > 0)
			{
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	static String md5(String text) throws Exception
	{
		StringBuilder builder = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_16LE)))
		{
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String body;
		try
		{
			boolean post = "POST".equals(exchange.getRequestMethod());
			Map<String, String> p = params(post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/login"))
			{
				body = login(p);
			}
			else if (!sessions.contains(p.get("sid")))
			{
				status = 403;
				body = "no session";
			}
			else
			{
				body = post ? change(path, p) : read(path, p);
			}
		}
		catch (IllegalArgumentException e)
		{
			status = 500;
			body = e.getMessage();
		}
		catch (Exception e)
		{
			status = 400;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * Without a response a new challenge; with the right one for it a new session id.
	 */
	private String login(Map<String, String> p) throws Exception
	{
		String sid = "0000000000000000";
		if (p.containsKey("response") && challenge != null && user.equals(p.get("username")) && p.get("response").equals(challenge + "-" + md5(challenge + "-" + password)))
		{
			sid = String.format("%016x", random.nextLong());
			sessions.add(sid);
		}
		challenge = String.format("%08x", random.nextInt());
		return "<SessionInfo><SID>" + sid + "</SID><Challenge>" + challenge + "</Challenge></SessionInfo>";
	}

	private String read(String path, Map<String, String> p)
	{
		StringBuilder out = new StringBuilder();
		switch (path)
		{
			case "/info":
				return firmware;
			case "/childprotection":
				return childProtectionPage();
			case "/profile":
				return profilePage(find(profiles, p.get("id")));
			case "/allowedip":
				allowedIps.values().forEach(ip -> out.append(String.join("\t", ip)).append('\n'));
				return out.toString();
			case "/calllocks":
				callLocks.forEach((id, lock) -> out.append(id).append('\t').append(lock[0]).append('\t').append(lock[1]).append('\n'));
				return out.toString();
			case "/phonebooks":
				phonebooks.forEach((id, name) -> out.append(id).append('\t').append(name).append('\n'));
				return out.toString();
			case "/phonebook":
				entries.stream().filter(e -> e[0].equals(p.get("id"))).forEach(e -> out.append(e[1]).append('\t').append(e[2]).append('\t').append(e[3]).append('\t').append(e[4]).append('\n'));
				return out.toString();
		}
		throw new IllegalStateException("unknown page " + path);
	}

	private static <K> String[] find(Map<K, String[]> map, K key)
	{
		if (!map.containsKey(key))
		{
			throw new IllegalArgumentException("Internal Server Error: " + key + " not found");
		}
		return map.get(key);
	}

	private String change(String path, Map<String, String> p)
	{
		switch (path)
		{
			case "/childprotection":
				p.forEach((key, value) -> {
					if (key.startsWith("profile:"))
					{
						find(devices, key.substring(8))[5] = find(profiles, value)[0];
					}
				});
				if (p.containsKey("block"))
				{
					find(devices, p.get("block"))[6] = p.get("blocked");
				}
				if (p.containsKey("ticket"))
				{
					String[] device = find(devices, p.get("ticket"));
					if (tickets.isEmpty())
					{
						throw new IllegalArgumentException("no ticket left");
					}
					tickets.remove(0);
					device[7] = String.valueOf(Integer.parseInt(device[7]) + 45);
				}
				break;
			case "/profile":
				String[] profile = find(profiles, p.get("id"));
				if (profile[12].equals("true"))
				{
					profile[1] = p.get("name");
				}
				String[] keys = { "time", "budget", "share_budget", "disallow_guest", "parental", "filter", "bpjm", "periods", "budgetdays" };
				for (int i = 0; i < keys.length; i++)
				{
					profile[i + 2] = p.get(keys[i]);
				}
				break;
			case "/allowedip":
				for (String line : p.get("data").split("\n"))
				{
					String[] item = line.split("<sep>");
					find(allowedIps, item[0])[2] = item[1];
				}
				break;
			case "/calllocks":
				if ("add".equals(p.get("action")))
				{
					callLocks.put(callLocks.keySet().stream().max(Integer::compare).orElse(0) + 1, new String[] { p.get("name"), p.get("number") });
				}
				else
				{
					find(callLocks, Integer.valueOf(p.get("id")));
					callLocks.remove(Integer.valueOf(p.get("id")));
				}
				break;
			case "/phonebooks":
				phonebooks.put(phonebooks.keySet().stream().max(Integer::compare).orElse(-1) + 1, p.get("name"));
				break;
			case "/phonebook":
				if ("add".equals(p.get("action")))
				{
					String book = String.valueOf(new ArrayList<>(phonebooks.keySet()).get(Integer.parseInt(p.get("book"))));
					int id = entries.stream().mapToInt(e -> Integer.parseInt(e[1])).max().orElse(0) + 1;
					entries.add(new String[] { book, String.valueOf(id), p.get("name"), p.get("number"), p.get("type") });
				}
				else if (!entries.removeIf(e -> e[0].equals(p.get("id")) && e[1].equals(p.get("entry"))))
				{
					throw new IllegalArgumentException("Internal Server Error: entry " + p.get("entry") + " not found");
				}
				break;
			case "/dial":
				dialled.add(p.get("number"));
				break;
			default:
				throw new IllegalStateException("unknown page " + path);
		}
		return "ok";
	}

	private String childProtectionPage()
	{
		StringBuilder out = new StringBuilder("<html><body>\n<table id=\"uiDevices\">\n");
		for (String[] d : devices.values())
		{
			int used = Integer.parseInt(d[3]), limit = Integer.parseInt(d[4]), extension = Integer.parseInt(d[7]);
			String title = extension > 0 ? "verl\u00e4ngert, noch " + extension + " Min" : used + " of " + limit + " min";
			out.append("<tr><td class=\"name\">").append(d[1]).append("</td><td class=\"usage\">").append(d[2])
					.append("</td><td class=\"bar time\"><div style=\"width:").append(used * 100 / Math.max(limit, 1)).append("%\"></div><span title=\"").append(title).append("\">").append(title)
					.append("</span></td><td class=\"profile\"><select name=\"profile:").append(d[0]).append("\">");
			for (String[] profile : profiles.values())
			{
				out.append("<option value=\"").append(profile[0]).append("\"").append(profile[0].equals(d[5]) ? " selected" : "").append(">").append(profile[1]).append("</option>");
			}
			out.append("</select></td><td class=\"block\" data-blocked=\"").append(d[6]).append("\"></td></tr>\n");
		}
		out.append("</table>\n<table id=\"uiProfileList\">\n");
		for (String[] f : profiles.values())
		{
			StringBuilder apps = new StringBuilder();
			for (String app : f[11].isEmpty() ? new String[0] : f[11].split(";"))
			{
				apps.append(apps.length() > 0 ? ", " : "").append(app.split(":")[1]);
			}
			out.append("<tr><td class=\"name\">").append(f[1]).append("</td><td>").append(f[2]).append("</td><td>").append("true".equals(f[4]) ? "yes" : NONE)
					.append("</td><td>").append(f[7] == null || f[7].isEmpty() ? NONE : f[7] + "list").append("</td><td>").append(apps.length() > 0 ? apps : NONE)
					.append("</td><td><button name=\"edit\" value=\"").append(f[0]).append("\"></button><button name=\"delete\" value=\"").append(f[0]).append("\"")
					.append("true".equals(f[12]) ? "" : " disabled").append("></button></td></tr>\n");
		}
		out.append("</table>\n<table id=\"uiTickets\"><tr>");
		tickets.forEach(ticket -> out.append("<td>").append(ticket).append("</td>"));
		return out.append("</tr></table>\n</body></html>\n").toString();
	}

	private static String input(String type, boolean checked, String id)
	{
		return "<input type=\"" + type + "\"" + (checked ? " checked" : "") + " id=\"" + id + "\">\n";
	}

	private String profilePage(String[] f)
	{
		StringBuilder out = new StringBuilder("<html><body>\n");
		out.append("true".equals(f[12]) ? "<input type=\"text\" id=\"uiName\" value=\"" + f[1] + "\">\n" : "<span class=\"output\">" + f[1] + "</span>\n");
		for (String time : new String[] { "unlimited", "never", "limited" })
		{
			out.append(input("radio", time.equals(f[2]), "uiTime:" + time));
		}
		out.append("<script>\n");
		for (String period : f[9] == null || f[9].isEmpty() ? new String[0] : f[9].split(";"))
		{
			String[] v = period.split(",");
			out.append("new Period(new Moment(").append(v[0]).append(",").append(v[1]).append(",").append(v[2]).append("), new Moment(").append(v[3]).append(",").append(v[4]).append(",").append(v[5]).append("));\n");
		}
		out.append("</script>\n");
		for (String budget : new String[] { "unlimited", "limited" })
		{
			out.append(input("radio", budget.equals(f[3]), "uiBudget:" + budget));
		}
		String[] days = f[10] == null || f[10].isEmpty() ? new String[0] : f[10].split(";");
		for (int i = 0; i < days.length; i++)
		{
			out.append("<input type=\"text\" value=\"").append(days[i].split(",")[0]).append("\" id=\"uiHours_").append(DAYS[i]).append("\">\n");
			out.append("<input type=\"text\" value=\"").append(days[i].split(",")[1]).append("\" id=\"uiMinutes_").append(DAYS[i]).append("\">\n");
		}
		out.append(input("checkbox", "true".equals(f[4]), "uiShare_budget")).append(input("checkbox", "true".equals(f[5]), "uiDisallow_guest"))
				.append(input("checkbox", "true".equals(f[6]), "uiParental")).append(input("radio", "white".equals(f[7]), "uiWhite"))
				.append(input("radio", "black".equals(f[7]), "uiBlack")).append(input("checkbox", "true".equals(f[8]), "uiBpjm"));
		out.append("<table id=\"uiNetappsTable\">");
		for (String app : f[11].isEmpty() ? new String[0] : f[11].split(";"))
		{
			out.append("<tr><td>").append(app.split(":")[1]).append("</td><td><input type=\"hidden\" name=\"value_").append(app.split(":")[0]).append("\"></td></tr>");
		}
		return out.append("</table>\n</body></html>\n").toString();
	}

	public static void main(String[] args) throws Exception
	{
		BoxStandIn box = new BoxStandIn(Integer.parseInt(args[0]), args[1], Paths.get(args.length > 2 ? args[2] : "stubs/seed.txt"));
		System.out.println("Box stand-in on 127.0.0.1:" + box.getPort() + ", firmware " + args[1]);
	}
}
