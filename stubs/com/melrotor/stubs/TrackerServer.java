/*
 * A stand-in for the app's tracking server (which also commands the trackers and takes
 * payments), for runs and tests on this machine. It answers the JSON that HttpEngine posts to
 * <base>/jsonoffline/<path>/ on 127.0.0.1, building each reply from the request and from what
 * earlier requests told it. Vehicle positions, alerts and chat come from a small fleet file.
 * Nothing is sent to any tracker and no payment is ever approved.
 */
package com.melrotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {

	private static final String PREFIX = "/jsonoffline/";

	/** Places for reverse geocoding: name, latitude, longitude. */
	private static final Object[][] PLACES = {
		{"Monumen Nasional, Jakarta Pusat", -6.1754, 106.8272},
		{"Bundaran HI, Jakarta Pusat", -6.1950, 106.8230},
		{"Gedung Sate, Bandung", -6.9025, 107.6188},
		{"Alun-alun Bandung", -6.9218, 107.6071},
		{"Tugu Pahlawan, Surabaya", -7.2458, 112.7378},
	};

	/** Fleet file: vehicles by id, waiting alerts and chat lines by session id. */
	private final Map<Integer, JSONObject> vehicles = new HashMap<>();
	private final JSONObject alerts;
	private final JSONObject chat;

	/** State told by earlier requests. */
	private final Map<String, List<String[]>> backups = new HashMap<>();
	private final Set<String> imeis = new HashSet<>();
	private final List<Object[]> payments = new ArrayList<>(); // login, due date, status
	private final Map<String, Integer> limits = new HashMap<>(); // "maxspeed:7" -> 80
	private final Map<String, String[]> users = new HashMap<>(); // login -> name, mail, mobile

	private HttpServer server;

	public TrackerServer(File fleetFile) {
		try {
			JSONObject fleet = new JSONObject(
					new String(Files.readAllBytes(fleetFile.toPath()), StandardCharsets.UTF_8));
			JSONArray list = fleet.getJSONArray("vehicles");
			for (int i = 0; i < list.length(); i++) {
				JSONObject v = list.getJSONObject(i);
				vehicles.put(v.getInt("id"), v);
			}
			alerts = fleet.has("alerts") ? fleet.getJSONObject("alerts") : new JSONObject();
			chat = fleet.has("chat") ? fleet.getJSONObject("chat") : new JSONObject();
		} catch (IOException | JSONException e) {
			throw new IllegalArgumentException("Bad fleet file " + fleetFile, e);
		}
	}

	/** Starts on the given port of 127.0.0.1, or on a free one for 0, and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(null);
		server.start();
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			byte[] bytes;
			if (exchange.getRequestURI().getPath().startsWith("/assets/images/")) {
				bytes = carIcon();
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			} else {
				JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
				bytes = answer(path, request).toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			}
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	/** A car icon: a plain blue square, as PNG. */
	private static byte[] carIcon() throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.BLUE);
		graphics.fillRect(0, 0, 32, 32);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private synchronized JSONObject answer(String path, JSONObject q) throws JSONException {
		switch (path) {
			case "backup": return backup(q);
			case "getbackup": return getBackup(q.optString("o"));
			case "checkimei": return checkImei(q.optString("i"));
			case "getaddress": return getAddress(q);
			case "cutoffengine": return cutOffEngine(q);
			case "contactus": return contactUs(q);
			case "paymentconfirm": return paymentConfirm(q.optString("u"));
			case "paymentapproval": return paymentApproval();
			case "maxspeed":
			case "maxpark": return limit(path, q);
			case "saveuser": return saveUser(q);
			case "vinfo": return vehicleInfo(q.optString("v"));
			case "gcmread": return gcmRead(q.optString("u"));
			default: return new JSONObject(); // debug, login, users, vehicles, whatsnew, ...
		}
	}

	private JSONObject backup(JSONObject q) throws JSONException {
		List<String[]> list = new ArrayList<>();
		for (int i = 0; q.has("v" + i); i++) {
			list.add(new String[] {q.getString("v" + i), q.optString("n" + i), q.optString("s" + i)});
		}
		backups.put(q.optString("o"), list);
		return message("Data " + list.size() + " kendaraan telah disimpan");
	}

	private JSONObject getBackup(String phone) throws JSONException {
		JSONArray array = new JSONArray();
		List<String[]> list = backups.getOrDefault(phone, new ArrayList<>());
		for (int i = 0; i < list.size(); i++) {
			String[] v = list.get(i);
			array.put(new JSONObject().put("nopol", v[0]).put("name", v[1]).put("sim", v[2])
					.put("owner", phone + "-" + v[2]));
		}
		return new JSONObject().put("vehicles", array);
	}

	private JSONObject checkImei(String imei) throws JSONException {
		if (!imei.matches("[0-9]{15}")) {
			return new JSONObject().put("error", true).put("message", "IMEI tidak valid");
		}
		if (!imeis.add(imei)) {
			return new JSONObject().put("error", true).put("message", "IMEI sudah terdaftar");
		}
		return new JSONObject().put("error", false);
	}

	private JSONObject getAddress(JSONObject q) throws JSONException {
		double lat = Double.parseDouble(q.getString("lat"));
		double lng = Double.parseDouble(q.getString("lng"));
		return new JSONObject().put("address", nearestPlace(lat, lng)).put("lat", lat).put("lng", lng);
	}

	private JSONObject cutOffEngine(JSONObject q) throws JSONException {
		String action = "0".equals(q.optString("s")) ? "matikan" : "hidupkan";
		return message("Perintah " + action + " mesin untuk kendaraan " + q.optString("v")
				+ " telah dikirim");
	}

	private JSONObject contactUs(JSONObject q) throws JSONException {
		if ("1".equals(q.optString("c"))) {
			payments.add(new Object[] {q.optString("u"), Integer.parseInt(q.getString("d")), 1});
		}
		return message(q.optString("t"));
	}

	private JSONObject paymentConfirm(String login) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object[] p : payments) {
			if (p[0].equals(login)) {
				array.put(new JSONObject().put("payment_confirmation_date", p[1])
						.put("payment_confirmation_status", p[2]));
			}
		}
		return new JSONObject().put("confirm", array);
	}

	private JSONObject paymentApproval() throws JSONException {
		JSONArray array = new JSONArray();
		for (Object[] p : payments) {
			if ((Integer) p[2] == 1) {
				array.put(new JSONObject().put("payment_confirmation_login", p[0])
						.put("payment_confirmation_date", p[1]));
			}
		}
		return new JSONObject().put("confirm", array);
	}

	private JSONObject limit(String path, JSONObject q) throws JSONException {
		int value = Integer.parseInt(q.getString("p"));
		limits.put(path + ":" + q.optString("v"), value);
		String what = path.equals("maxspeed") ? "kecepatan" : "parkir";
		return message("Batas " + what + " kendaraan " + q.optString("v") + " diubah menjadi " + value);
	}

	private JSONObject saveUser(JSONObject q) throws JSONException {
		users.put(q.optString("u"), new String[] {q.optString("n"), q.optString("m"), q.optString("h")});
		return message("Data Anda telah disimpan");
	}

	private JSONObject vehicleInfo(String id) throws JSONException {
		JSONObject v = vehicles.get(Integer.parseInt(id));
		if (v == null) {
			return new JSONObject().put("expired", true)
					.put("info", new JSONObject().put("vehicle_id", Integer.parseInt(id)));
		}
		int today = Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		double lat = v.getDouble("lat");
		double lng = v.getDouble("lng");
		JSONObject gps = new JSONObject()
				.put("direction", v.getInt("direction"))
				.put("gps_latitude_real", lat)
				.put("gps_longitude_real", lng)
				.put("gps_time_fmt", v.getString("time"))
				.put("gps_speed_fmt", v.getInt("speed"))
				.put("gps_status", v.getString("gps"))
				.put("georeverse", new JSONObject().put("display_name", nearestPlace(lat, lng)));
		JSONObject info = new JSONObject().put("vehicle_id", v.getInt("id"))
				.put("status1", v.getBoolean("engine")).put("gps", gps);
		return new JSONObject().put("expired", v.getInt("active") < today).put("info", info);
	}

	/** Hands out the alerts and chat lines waiting for a session id, each one once. */
	private JSONObject gcmRead(String session) throws JSONException {
		JSONArray alertOut = new JSONArray();
		JSONArray waiting = alerts.optJSONArray(session);
		for (int i = 0; waiting != null && i < waiting.length(); i++) {
			JSONObject a = waiting.getJSONObject(i);
			alertOut.put(new JSONObject().put("alert_vehicle", a.getInt("vehicle"))
					.put("alert_type", a.getInt("type")).put("alert_content", a.getString("content")));
		}
		JSONArray chatOut = chat.has(session) ? chat.getJSONArray(session) : new JSONArray();
		alerts.remove(session);
		chat.remove(session);
		return new JSONObject().put("alert", alertOut).put("chat", chatOut);
	}

	private static String nearestPlace(double lat, double lng) {
		String best = "";
		double bestDistance = Double.MAX_VALUE;
		for (Object[] place : PLACES) {
			double dLat = lat - (Double) place[1];
			double dLng = lng - (Double) place[2];
			double distance = dLat * dLat + dLng * dLng;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = (String) place[0];
			}
		}
		return best;
	}

	private static JSONObject message(String text) throws JSONException {
		return new JSONObject().put("message", text);
	}
}
