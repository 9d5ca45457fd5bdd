package com.tormerix.commu.define;

public class CommuType {
	/**
	 * XMLmanager.getCommuType maps the texts socket, http, bluetooth, dial, sound and webservice
	 * to these codes.
	 */
	public static final int SOCKET = 0;
	public static final int HTTP = 1;
	public static final int BLUETOOTH = 2;
	public static final int DIAL = 3;
	public static final int SOUND = 4;
	public static final int WEBSERVICE = 5;
	
	public static final String XMLFILE = "commu.xml";
	public static final String COMMUTYPE = "type";
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String TIMEOUT = "timeout";
	public static final String IFSSL = "ifSSL";
	public static final String CER = "cer";
}
