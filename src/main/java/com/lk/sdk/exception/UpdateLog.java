/*
 * Posts form fields and one file to a URL as multipart/form-data and returns only the HTTP status
 * code. Each field, and then the file part, opens with the boundary line. The body ends with the
 * boundary followed by two dashes.
 */
package com.lk.sdk.exception;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class UpdateLog {

	public static class Response {
		public int statusCode;
	}

	public static Response uploadFile(String url, Map<String, String> params, String fileName, File file)
			throws IOException {
		// A random UUID makes it unlikely that the boundary appears inside the raw file bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		Response response = new Response();
		// Reading the status completes the exchange; error codes such as 404 are returned here
		// rather than thrown.
		response.statusCode = conn.getResponseCode();
		conn.disconnect();
		return response;
	}
}
