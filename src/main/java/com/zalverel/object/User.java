package com.zalverel.object;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name and email pair: a post's author, or the commenter kept in the preferences. toString gives
 * the JSON form stored in the posts table, which decodeForSQLite reads back.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String email;

	public User() {
	}

	public User(String name, String email) {
		this.name = name;
		this.email = email;
	}

	/**
	 * A missing key gives an empty string.
	 */
	public User(JSONObject json_data) {
		name = json_data.optString("name");
		email = json_data.optString("email");
	}

	/**
	 * Reads back a value written by toString; text that is not such JSON gives a User with no
	 * name or email.
	 */
	public static User decodeForSQLite(String value) {
		try {
			return new User(new JSONObject(value));
		} catch (JSONException e) {
			return new User();
		}
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
