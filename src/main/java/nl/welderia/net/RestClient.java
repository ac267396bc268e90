/*
 * Every public call builds its request body in memory and then goes through the same private
 * steps. open applies the timeouts, connect reports a connect timeout apart from a read timeout,
 * post writes a fixed-length body, and readBody returns the reply as UTF-8 text, which the JSON
 * methods parse. Each connection is disconnected in a finally block, on success and on failure
 * alike.
 */
package nl.welderia.net;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP and HTTPS calls to the Welderia backend. The JSON calls parse the body whatever the HTTP
 * status, because application errors come inside the JSON. A connect timeout is thrown as
 * ConnectTimeoutException, a read timeout as SocketTimeoutException.
 */
public class RestClient {
	/**
	 * Timeouts in milliseconds: 10 s to connect and 30 s for each wait on the response.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Used both in the Content-Type header and between the parts, so the server can split the
	 * body.
	 */
	private static final String BOUNDARY = "----WelderiaFormBoundary7MA4YWxkTrZu0gW";

	/**
	 * POSTs the params form-encoded in UTF-8. A null value is sent as an empty one.
	 */
	public static JSONObject formPost(String url, Map<String, String> params) throws IOException, JSONException {
		// Example: params {name="b c", note=null} give "name=b+c&note=", because URLEncoder turns
		// a space into '+'. The pairs follow the map's iteration order.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		// The byte count, not the character count, becomes the fixed Content-Length in post.
		byte[] body = sb.toString().getBytes("UTF-8");

		// A reply that is not a JSON object, an empty one included, throws JSONException.
		return new JSONObject(post(url, "application/x-www-form-urlencoded; charset=UTF-8", body));
	}

	public static JSONObject getJSONObject(String url) throws IOException, JSONException {
		return new JSONObject(getData(url));
	}

	/**
	 * GETs the raw body as text. Never returns null; an empty body gives "".
	 */
	public static String getData(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			connect(conn);
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POSTs the params as multipart form fields and the picture as one JPEG file part named
	 * "picture". The picture stream is read but not closed.
	 */
	public static JSONObject formMultipartPost(String url, Map<String, String> params, InputStream picture) throws IOException, JSONException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each field is its own part: a boundary line, the disposition header, a blank line, the
		// value and a CRLF.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			body.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
					+ (entry.getValue() == null ? "" : entry.getValue()) + "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"picture\"; filename=\"picture.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		copy(picture, body);
		// The leading CRLF ends the picture bytes; the boundary followed by "--" closes the body.
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

		return new JSONObject(post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()));
	}

	private static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			// The length is sent up front and the body is streamed, so exactly body.length bytes
			// must be written; writing the whole array keeps that true.
			conn.setFixedLengthStreamingMode(body.length);
			// Connecting before getOutputStream lets a connect timeout come out as
			// ConnectTimeoutException instead of surfacing from the write.
			connect(conn);

			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/**
	 * Connects explicitly, so a timeout here can be told apart from a read timeout.
	 */
	private static void connect(HttpURLConnection conn) throws IOException {
		try {
			conn.connect();
		} catch (SocketTimeoutException e) {
			ConnectTimeoutException cte = new ConnectTimeoutException(e.getMessage());
			// Keeps the original SocketTimeoutException as the cause.
			cte.initCause(e);
			throw cte;
		}
	}

	/**
	 * Reads the body as UTF-8, from the error stream for HTTP errors.
	 */
	private static String readBody(HttpURLConnection conn) throws IOException {
		// getErrorStream returns null when an error reply has no body, and that ends up as "".
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null)
			return "";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			copy(in, bos);
		} finally {
			in.close();
		}
		// Decoded as UTF-8 whatever charset the server declares.
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * Neither stream is closed here; the callers own them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
