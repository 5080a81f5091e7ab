/*
 * Holds one transport's settings: display name, domain, image resource, hint, credentials, and the
 * alwaysOn and online flags. register, unregister, login and logout pass this object to the
 * XmppEngine singleton. unregister and clearData reset the credentials and flags to the
 * constructor's defaults.
 */
package com.alvavan.xmppengine;

/**
 * Transport entity class
 *
 */
public class Transport {

	private String name;
	private String domain;
	private String username;
	private String password;
	private int imageResource;
	private boolean alwaysOn;
	private boolean online;
	private String hint;
	
	public Transport(String name, String domain, int imageResource, String hint) {
		this.name = name;
		this.domain = domain;
		this.imageResource = imageResource;
		this.hint = hint;
		this.alwaysOn = true;
		this.online = false;
		this.username = "";
		this.password = "";
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getimageResource() {
		return imageResource;
	}

	public void setimageResource(int imageResource) {
		this.imageResource = imageResource;
	}
	
	public boolean isAlwaysOn() {
		return alwaysOn;
	}

	public void setAlwaysOn(boolean alwaysOn) {
		this.alwaysOn = alwaysOn;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
	
	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * Does nothing unless both username and password are non-null and non-empty; otherwise it
	 * registers and then logs in.
	 */
	public void register() {
		if (username != null
				&& !username.equals("")
				&& password != null
				&& !password.equals("")) {
			XmppEngine.getInstance().registerTransport(this);
			XmppEngine.getInstance().loginTransport(this);
		}
	}	
	
	/**
	 * The fields are reset before the engine calls, so the engine sees empty credentials when it
	 * logs out and unregisters.
	 */
	public void unregister() {
		this.setUsername("");
		this.setPassword("");
		this.setAlwaysOn(true);
		this.setOnline(false);
		XmppEngine.getInstance().logoutTransport(this);
		XmppEngine.getInstance().unregisterTransport(this);
	}
	
	/**
	 * When alwaysOn is false and credentials are set, register already logs in, so loginTransport
	 * runs twice.
	 */
	public void login() {
		if (!alwaysOn) {
			register();
		}
		XmppEngine.getInstance().loginTransport(this);
	}
	
	public void logout() {
		XmppEngine.getInstance().logoutTransport(this);
	}
	
	/**
	 * Does the same reset as unregister, but without calling the engine.
	 */
	public void clearData() {
		this.setUsername("");
		this.setPassword("");
		this.setAlwaysOn(true);
		this.setOnline(false);
	}
}
