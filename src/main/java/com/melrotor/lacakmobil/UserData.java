/*
 * Holds a user's profile, either blank from the no-argument constructor or read from a server JSON
 * object with "user_" keys.
 */
package com.melrotor.lacakmobil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
	public int id;
	public int type;
	public int agentID;
	public String name;
	public String login;
	public String mobile;
	public String email;
	public String agent;
    public String accounting;
	
	public UserData() {
		id = 0;
		type = 0;
		agentID = 0;
		name = "";
		login = "";
		mobile = "";
		email = "";
		agent = "";

	}
	
	public UserData(JSONObject obj) {
		try {
			id = obj.getInt("user_id");
			name = obj.getString("user_name");
			login = obj.getString("user_login");
			type = obj.getInt("user_type");
			email = obj.getString("user_mail");
			mobile = obj.getString("user_mobile");
			// The agent id is kept only for user type 3 and the agent name only for type 2; other
			// types get 0 and an empty name.
			if (obj.has("agent_id"))
				agentID = (type == 3) ? obj.getInt("agent_id") : 0;
			else
				agentID = 0;
			
			if (obj.has("agent_name"))
				agent = (type == 2) ? obj.getString("agent_name") : "";
			else
				agent = "";

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
