/*
 * Immutable value holder for a mail account's id, host and password, fixed by the constructor.
 */
package main.IPC_9999;

public class EmailHost {
	private String id;
	private String host;
	private String pwd;

	public EmailHost(String id, String host, String pwd) {
		this.id = id;
		this.host = host;
		this.pwd = pwd;
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public String getPwd() {
		return pwd;
	}
}
