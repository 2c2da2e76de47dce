/*
 * Stand-in for the three servers that the app talks to and that can't be had here: the game's
 * report server (POST /report), the game's upload-token server (GET /photo/token) and Qiniu's
 * form upload (POST /). It listens on 127.0.0.1:8888; stubs/hosts points Qiniu's upload hosts
 * here. Reports are kept a line each in reports.txt and uploads under their key, in its folder.
 */
package standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class StandInServer extends NanoHTTPD {
	private static final String ACCESS_KEY = "stand-in";
	private static final String BUCKET = "avatar";
	private static final byte[] SECRET_KEY = "stand-in secret".getBytes(StandardCharsets.UTF_8);
	private final File folder;
	/** Each request as "METHOD uri", in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StandInServer(File folder) {
		super("127.0.0.1", 8888);
		this.folder = folder;
	}

	public File reports() {
		return new File(folder, "reports.txt");
	}

	@Override
	public Response serve(IHTTPSession session) {
		requests.add(session.getMethod() + " " + session.getUri());
		Response response;
		try {
			if (Method.POST == session.getMethod() && "/report".equals(session.getUri())) {
				response = report(session);
			} else if (Method.GET == session.getMethod() && "/photo/token".equals(session.getUri())) {
				response = token(session.getParms());
			} else if (Method.POST == session.getMethod() && "/".equals(session.getUri())) {
				response = upload(session);
			} else {
				response = json(Response.Status.NOT_FOUND, new JSONObject().put("error", "no such path"));
			}
		} catch (Exception e) {
			response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
					"{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
		// qiniu-android-sdk reads this header by its exact name; without it, it retries elsewhere.
		response.addHeader("X-Reqid", Long.toHexString(System.nanoTime()));
		return response;
	}

	private Response report(IHTTPSession session) throws Exception {
		int length = Integer.parseInt(session.getHeaders().get("content-length"));
		byte[] body = new byte[length];
		new DataInputStream(session.getInputStream()).readFully(body);
		String line = new String(body, StandardCharsets.UTF_8);
		System.out.println("stand-in server got report: " + line);
		synchronized (this) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(reports(), true), StandardCharsets.UTF_8)) {
				out.write(line + "\n");
			}
		}
		return json(Response.Status.OK, new JSONObject().put("result", "success"));
	}

	private Response token(Map<String, String> parms) throws Exception {
		String userId = parms.get("userId"), userToken = parms.get("userToken");
		if (userId == null || userId.isEmpty() || userToken == null || userToken.isEmpty()) {
			return json(Response.Status.OK, new JSONObject().put("result", "fail"));
		}
		JSONObject policy = new JSONObject().put("scope", BUCKET + ":" + parms.get("fileName"))
				.put("deadline", System.currentTimeMillis() / 1000 + 3600);
		String encodedPolicy = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
		String token = ACCESS_KEY + ":" + base64(sign(encodedPolicy)) + ":" + encodedPolicy;
		return json(Response.Status.OK, new JSONObject().put("result", "success").put("token", token));
	}

	private Response upload(IHTTPSession session) throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		session.parseBody(files);
		String key = field(files, "key");
		String[] token = field(files, "token").split(":");
		boolean signed = token.length == 3 && ACCESS_KEY.equals(token[0]) && base64(sign(token[2])).equals(token[1]);
		JSONObject policy = !signed ? null
				: new JSONObject(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8));
		if (policy == null || policy.getLong("deadline") < System.currentTimeMillis() / 1000
				|| !policy.getString("scope").equals(BUCKET + ":" + key)) {
			return json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "bad token"));
		}
		byte[] data = Files.readAllBytes(new File(files.get("file")).toPath());
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		if (Long.parseLong(field(files, "crc32")) != crc32.getValue()) {
			return json(Response.Status.BAD_REQUEST, new JSONObject().put("error", "crc32 does not match"));
		}
		Files.write(new File(folder, key).toPath(), data);
		// The hash given back here is the CRC32 of the file in hex, whereas Qiniu's form upload
		// answers with its own content hash (etag) of the file.
		return json(Response.Status.OK, new JSONObject().put("hash", Long.toHexString(crc32.getValue())).put("key", key));
	}

	/** qiniu gives each field a content type, so nanohttpd keeps it in a file like the upload. */
	private static String field(Map<String, String> files, String name) throws IOException {
		return new String(Files.readAllBytes(new File(files.get(name)).toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET_KEY, "HmacSHA1"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private static Response json(Response.Status status, JSONObject body) {
		return newFixedLengthResponse(status, "application/json", body.toString());
	}
}
