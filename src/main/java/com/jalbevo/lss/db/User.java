/*
 * Mutable holder for one user's ids, names, phone, email, password, push id, token, role and
 * state. Each is stored exactly as given, with no checks, and reads as null, or zero for id, until
 * set. getDisplayName joins the two name fields, and toString builds a log line from the fields it
 * keeps.
 */
package com.jalbevo.lss.db;

/**
 * A user as stored in the loginDetails and users tables.
 */
public class User
{

	/**
	 * id is a long kept apart from the String userId, and it stays 0 until setId is called.
	 */
	private long id;
	private String userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String userPhoneNo;
	private String password;
	private String firebaseId;
	private String token;
	private String role;
	private String state;
	private String email;

	public long getId()
	{
		return id;
	}

	public void setId( long id )
	{
		this.id = id;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName( String firstName )
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName( String lastName )
	{
		this.lastName = lastName;
	}

	public String getUserPhoneNo()
	{
		return userPhoneNo;
	}

	public void setUserPhoneNo( String userPhoneNo )
	{
		this.userPhoneNo = userPhoneNo;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getFirebaseId()
	{
		return firebaseId;
	}

	public void setFirebaseId( String firebaseId )
	{
		this.firebaseId = firebaseId;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken( String token )
	{
		this.token = token;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole( String role )
	{
		this.role = role;
	}

	public String getState()
	{
		return state;
	}

	public void setState( String state )
	{
		this.state = state;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	/**
	 * First and last name, as the user autocompletes show and match them.
	 */
	public String getDisplayName()
	{
		// String concatenation turns a null part into "null", so an unset first name yields "null
		// " followed by the last name.
		return firstName + " " + lastName;
	}

	/**
	 * Leaves out the password and the token, because users are logged.
	 */
	@Override
	public String toString()
	{
		// Phone number, email and firebaseId are also left out, and the name appears through
		// getDisplayName.
		return "User{id=" + id + ", userId=" + userId + ", userName=" + userName + ", name=" + getDisplayName()
				+ ", role=" + role + ", state=" + state + "}";
	}

}
