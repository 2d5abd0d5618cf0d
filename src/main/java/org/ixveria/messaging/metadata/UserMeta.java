/*
 * Holds one user's identity, stored MD5 password hash and numeric role, and answers login and
 * permission checks against them.
 */
package org.ixveria.messaging.metadata;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class UserMeta
{
	public String userUID;
	public String userID;
	public String userName;
	public String passwordMd5;
	public int role; //analyst:0, developer:1, admin:2

	public UserMeta(String user_UID, String user, String pass, int role_input)
	{
		userName = user;
		passwordMd5 = pass;
		role = role_input;
		userUID = user_UID;
	}

	public boolean isUser(String username)
	{
		return Helper.match(username, userName);
	}

	/**
	 * Hashes the raw password with Crypt.md5 and compares it with the stored value, so passwordMd5
	 * must already hold a hash.
	 */
	public boolean isPassword(String password_raw)
	{
		if(Helper.match(passwordMd5,Crypt.md5(password_raw)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Roles are cumulative: role 2 passes all three checks, role 1 passes isAnalyst and
	 * isDeveloper, and a negative role passes none.
	 */
	public boolean isAnalyst()
	{
		if(role>=0)
		{
			return true;
		}
		return false;
	}

	public boolean isDeveloper()
	{
		if(role>=1)
		{
			return true;
		}
		return false;
	}

	public boolean isAdmin()
	{
		if(role>=2)
		{
			return true;
		}
		return false;
	}
}
