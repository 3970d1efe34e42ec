package jp.co.dalvozo.common.model;

/**
 * Address and credentials of a content server.
 */
public class ServerConfig {

	private String baseUrl = "";
	private int port = -1;
	private String user = null;
	private String password = null;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * -1 means the port of the URL's scheme.
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
