/*
 * Stand-in for the outside HTTP servers the code downloads from (the maker's font server, the host
 * app's content server): serves the files under one folder over plain HTTP on 127.0.0.1, on a port
 * the system picks. GET and HEAD only; a missing file answers 404.
 */
package jp.co.dalvozo.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LoopbackFileServer {

	private final File root;
	private ServerSocket serverSocket = null;

	public LoopbackFileServer(File root) {
		this.root = root;
	}

	/**
	 * Starts serving on 127.0.0.1.
	 * @return the port
	 */
	public synchronized int start() throws IOException {
		if (serverSocket == null) {
			final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			serverSocket = socket;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					acceptLoop(socket);
				}
			}, "LoopbackFileServer");
			thread.setDaemon(true);
			thread.start();
		}
		return serverSocket.getLocalPort();
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ignored) {
			}
			serverSocket = null;
		}
	}

	/** @return the port, or -1 when not started */
	public synchronized int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : -1;
	}

	private void acceptLoop(ServerSocket socket) {
		while (!socket.isClosed()) {
			final Socket client;
			try {
				client = socket.accept();
			} catch (IOException e) {
				return;
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						serve(client);
					} catch (IOException ignored) {
					} finally {
						try {
							client.close();
						} catch (IOException ignored) {
						}
					}
				}
			}, "LoopbackFileServer-client");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void serve(Socket client) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		if (requestLine == null) {
			return;
		}
		// ヘッダは読み捨てる
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
		}
		OutputStream out = client.getOutputStream();
		String[] parts = requestLine.split(" ");
		if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
			writeStatus(out, "405 Method Not Allowed", 0);
			return;
		}
		String path = parts[1];
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		path = URLDecoder.decode(path, "UTF-8");
		File file = new File(root, path);
		String rootPath = root.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(rootPath) || !file.isFile()) {
			writeStatus(out, "404 Not Found", 0);
			return;
		}
		writeStatus(out, "200 OK", file.length());
		if (parts[0].equals("GET")) {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		}
		out.flush();
	}

	private static void writeStatus(OutputStream out, String status, long length) throws IOException {
		String header = "HTTP/1.0 " + status + "\r\n"
				+ "Content-Type: application/octet-stream\r\n"
				+ "Content-Length: " + length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(header.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
