/*
 * fastjson serializes this through its getters into a single command object with three keys.
 */
package org.briverel.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * One command to the server: {"cmd":..., "obj":[...], "repo":...}. The server echoes repo in its
 * reply, so a waiting call can match it.
 */
public class CmdJSON {

	private String cmd;

	private String[] obj;

	private String repo;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String[] getObj() {
		return obj;
	}

	public void setObj(String[] obj) {
		this.obj = obj;
	}

	public String getRepo() {
		return repo;
	}

	public void setRepo(String repo) {
		this.repo = repo;
	}

	public String toJSON() {
		// WriteMapNullValue keeps null fields, so an empty command reads
		// {"cmd":null,"obj":null,"repo":null} and the server always sees all three keys.
		return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
	}
}
