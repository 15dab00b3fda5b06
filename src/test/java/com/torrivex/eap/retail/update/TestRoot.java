/*
 * Builds a temporary install root for tests and starts the Python update server. create copies the
 * repository's conf/client into a temp folder with the port rewritten, points RetailUpdate._ROOT
 * at that folder, and runs logger and Spring setup, so it must come before any DBUtil or update
 * call. startServer then polls until the script accepts connections.
 */
package com.torrivex.eap.retail.update;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.TemporaryFolder;

/**
 * 测试用的安装目录，以及升级平台替身stubs/update_server.py
 */
public class TestRoot {

	/**
	 * 以仓库的conf/client(端口换为port)建一个安装目录作为_ROOT，并初始化日志和Spring
	 */
	public static File create(TemporaryFolder tmp, int port) throws IOException {
		File root = tmp.newFolder("client");
		new File(root, "conf").mkdirs();
		new File(root, "db").mkdirs();
		String client = new String(Files.readAllBytes(Paths.get("conf", "client")), StandardCharsets.UTF_8);
		// Every occurrence of 8090 in the text is replaced, so a test that passes 8090 gets the
		// file unchanged.
		Files.write(new File(root, "conf/client").toPath(),
				client.replace("8090", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
		// _ROOT is static, so each create sends every later RetailUpdate call in this JVM to the
		// new folder.
		RetailUpdate._ROOT = root.getPath();
		RetailUpdate app = new RetailUpdate();
		app.initLogger();
		app.initSpring();
		return root;
	}

	public static int freePort() throws IOException {
		// Opens and closes a socket on port 0 to learn a port number that the system reports as
		// free.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * 在port上启动stubs/update_server.py，服务stubs/packages，等它开始监听
	 */
	public static Process startServer(int port) throws Exception {
		Process server = new ProcessBuilder("python3", "stubs/update_server.py", "--port", String.valueOf(port),
				"--packages", "stubs/packages").redirectErrorStream(true)
				.redirectOutput(new File("target/update_server.log")).start();
		// Tries to connect up to 100 times, 100 ms apart, for about 10 seconds in all, and returns
		// on the first success. If every attempt fails, the process is destroyed and an exception
		// points to the server's log.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return server;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		server.destroy();
		throw new IllegalStateException("update_server.py did not start, see target/update_server.log");
	}
}
