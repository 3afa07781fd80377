/*
 * Holds user, pass, ip and port, all as strings, including the port.
 */
package com.solvanex.patient.data;

public class FtpData {
	public String user;
	public String pass;
	public String ip;
	public String port;
}
