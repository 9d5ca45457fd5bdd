package com.tormerix.commu;

/**
 * SSL套接字通讯
 * 
 * Type of the SSL socket connections; SSLSocketConnection holds init, connect, send, receive and
 * disconnect.
 */
public interface SSLConnection {
}
