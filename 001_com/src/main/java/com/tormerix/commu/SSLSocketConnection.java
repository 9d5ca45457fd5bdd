/*
 * Opens a TLS socket to a configured host and port, then exchanges length-framed messages over it.
 * init must run first. It fills ip, port, timeout and certificate either from a caller's
 * CommuParams or from commu.xml. connect then builds the socket factory from those values. send
 * and receive share the connected socket: when Commu has no data-process listener, each message
 * carries a two-byte big-endian length header; otherwise the listener builds outgoing bytes and
 * decides header and body lengths on receipt. A timer closes the output stream if a write runs
 * past five seconds, and disconnect closes and clears the socket.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.DebugHelper;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketConnection implements SSLConnection
{  
    /**
     * Because the header is two bytes, a plainly framed body states its length as a 16-bit value
     * from 0 to 65535.
     */
    private static final byte HEAD_BYTES = 2;				//报文头长度，两个字节
    private String cer;											//证书
    private SSLSocket socket;									//套接字
    private String ip;											//IP地址
    private int port;											//端口号
    private int timeout;										//超时时间
    /**
     * connect passes these parameters to SSLContextBuild when a certificate is set.
     */
    private CommuParams mParams;
    private Context mContext;
    /**
     * At most one send timer exists at a time; startTimer creates it and stopTimer cancels and
     * clears it.
     */
    private Timer timer = null;									//定时器（控制发送超时用）
    public void init(Context context, CommuParams params) throws InitException
    {
		mContext = context;
		// With null params, each value read from commu.xml is also copied into a fresh
		// CommuParams, so mParams matches the fields.
		if(params == null)			// 未传参数时从XML读取
		{
			mParams = new CommuParams();
			LogUtil.i(SSLSocketConnection.class, "从XML中获取数据初始化通讯参数");
			try {
				XMLmanager xm = new XMLmanager();
				ip = xm.getNodeString(context, "commu.xml", "ip");
				mParams.setIp(ip);
				port = xm.getNodeInt(context, "commu.xml", "port");
				mParams.setPort(port);
				timeout = xm.getNodeInt(context, "commu.xml", "timeout");
				mParams.setTimeout(timeout);
				cer = xm.getNodeString(context, "commu.xml", "cer");
				mParams.setCer(cer);
			} catch (InitException e) {
				// The exception is rethrown unchanged, and any fields read before the failure stay
				// set.
				throw e;
			}
		}
		else
		{
			mParams = params;
			LogUtil.i(SSLSocketConnection.class, "直接从参数结构中初始化通讯参数");
			LogUtil.i(SSLSocketConnection.class, 
					"setCommuParams : type = "+ mParams.getType() + "" + 
					mParams.getIp() + " port = " + mParams.getPort() + " timeout = " + 
					mParams.getTimeout());
			ip = mParams.getIp();
			port = mParams.getPort();
			timeout = mParams.getTimeout();
			cer = mParams.getCer();				//证书(为空则按系统默认信任校验服务端证书)
		}
		// A certificate string starting with "null" counts as no certificate, so connect takes the
		// default-trust path.
		if(cer != null && cer.startsWith("null"))		 //证书无效时按未设置证书处理
		{
			cer = null;
		}
    }

    public void connect() throws ConnectException
    { 
    	LogUtil.i(SSLSocketConnection.class, "-----connect-----");
        try 
        {
        	SSLSocketFactory sc = null;
        	// With no certificate, the platform's default SSLContext checks the server chain
        	// against system-trusted roots.
        	if(cer == null)
            {
            	//不设置证书
        		LogUtil.i(SSLSocketConnection.class, "");
				sc = SSLContext.getDefault().getSocketFactory();
            }
            else
            {
            	LogUtil.i(SSLSocketConnection.class, cer+"");
            	// A null context is reported as a missing certificate rather than falling back to
            	// default trust.
            	SSLContext ctx = SSLContextBuild.getSSLContext(mContext, mParams);
            	if(ctx == null)
            	{
            		throw new ConnectException(1, 
            				LanguageUtils.getInstanse().getLanguageString("", "Connection error, certificate not set"));
            	}
            	sc = ctx.getSocketFactory();   	
            }
        	// The socket is created unconnected so connect can apply the timeout, given in
        	// seconds: 30 becomes 30000 ms.
        	socket = (SSLSocket) sc.createSocket();
        	DebugHelper.d("SocketConnection", "------ <connect> [" + ip + " " + port + "] timeout(" + timeout + "") ;
        	SocketAddress endpointSocketAddr = new InetSocketAddress(ip, port);
        	socket.connect(endpointSocketAddr, timeout * 1000);   
        	// Only on the default-trust path is the handshake forced here. The host name is then
        	// checked against the session with the default HTTPS verifier. A mismatch throws
        	// SSLPeerUnverifiedException, which surfaces as the generic code-1 connection error.
        	if(cer == null)		//系统默认信任时握手并校验主机名
        	{
        		socket.startHandshake();
        		if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, socket.getSession()))
        		{
        			throw new SSLPeerUnverifiedException(ip);
        		}
        	}
        	DebugHelper.d("SocketConnection", "------ <connect> [" + ip + " " + port + "] success");
        } 
        catch (IOException e1) 
        {
        	throw new ConnectException(1, 
        			LanguageUtils.getInstanse().getLanguageString("", "Connection error"));      	
        } catch (Exception e) {
			e.printStackTrace();
        	throw new ConnectException(1, 
        			LanguageUtils.getInstanse().getLanguageString("", "Connection error"));
		}
    }

    public void send(byte[] data) throws ConnectException
    {
    	LogUtil.i(SSLSocketConnection.class, "-----send-----");
    	try {			
			OutputStream os = socket.getOutputStream();
			// The framing path depends on whether Commu's global listener is set, and this is
			// checked again on every send.
			if(Commu.getInstence().getDataProcessListener() == null)
			{
				// A 300-byte body gives head {0x01, 0x2C}. Bodies over 65535 bytes keep only the
				// low 16 bits of their length.
				byte[] head = {(byte) (data.length >> 8), (byte) data.length};	//发送数据前面添加的两个字节（长度）
				byte[] sendData = new byte[HEAD_BYTES + data.length];
				System.arraycopy(head, 0, sendData, 0, HEAD_BYTES);
				System.arraycopy(data, 0, sendData, HEAD_BYTES, data.length);
				// The timer is armed just before the blocking write and cancelled right after it.
				// If the write hangs past five seconds, the task closes the stream, and the
				// resulting IOException is reported as code 2.
				startTimer(os);	//起定时器
				os.write(sendData);
				stopTimer();
				DebugHelper.d("SocketConnection", "------ <send> " + sendData.length + "(bytes) ------");
				DebugHelper.dumpHex("<send>", data);
			}
			else
			{
				//处理需要发送的数据,返回需要发送的数据
				byte[] sendData = Commu.getInstence().getDataProcessListener().DoSendLength(data);
				// The listener's array is written as returned, with no header added here.
				startTimer(os);
				os.write(sendData);
				stopTimer();
				DebugHelper.d("SocketConnection", "------ <send> " + sendData.length + "(bytes) ------");
				DebugHelper.dumpHex("<send>", data);
			}
		} catch (IOException e) {
			throw new ConnectException(2,
					LanguageUtils.getInstanse().getLanguageString("", "Send the wrong"));
		}			
    }

    public byte[] receive() throws ConnectException
    {
    	LogUtil.i(SSLSocketConnection.class, "-----receive-----");
        try 
        {
        	//超时时间
        	socket.setSoTimeout(timeout * 1000);
			InputStream is = socket.getInputStream();
			if(Commu.getInstence().getDataProcessListener() == null)	//走通用的收数据
			{
				int dataLen = 0;
				// Only the first HEAD_BYTES entries are filled and used for the length.
				byte[] head = new byte[150];	
				long curTime = System.currentTimeMillis();
				while(true)
				{
					// The loop retries every 100 ms while no byte arrives. It ends when the
					// overall timeout since curTime passes (code 4) or when the sleep is
					// interrupted (code 5).
					int readLen = is.read(head, 0, HEAD_BYTES);
					if(readLen > 0) break;
					
					if(isTimeout(curTime, timeout * 1000))	//超时处理
					{
						throw new ConnectException(4, 
								LanguageUtils.getInstanse().getLanguageString("", "Receive timeout"));
					}
					
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) 
					{
						throw new ConnectException(5, 
								LanguageUtils.getInstanse().getLanguageString("", "Receiving interrupt"));		
					}
				}

				DebugHelper.dumpHex("", head);			
				// The two bytes are combined as an unsigned big-endian value, so {0x01, 0x2C}
				// gives 0x0100 | 0x2C = 300. Masking stops sign extension: {0xFF, 0xFF} gives
				// 0xFF00 | 0xFF = 65535.
				dataLen = ((head[0] << 8)& 0xFFFF) | (head[1] & 0xFF);			
				DebugHelper.d("SocketConnection", "------ <recv> " + dataLen + "(bytes) to receive ------");
										
				byte[] buf = new byte[dataLen];							//缓存池;
				// If the stream ends early, readLen is below dataLen, but buf is still returned at
				// full size with the unread tail left zero.
				int readLen = readFully(is, buf);
				DebugHelper.d("SocketConnection", "------ <recv> receive " + readLen + "(bytes) ------");
				DebugHelper.dumpHex("<recv>", buf);				
				return buf;
			}
			else		//走自定义接收报文的流程
			{
				LogUtil.i(SSLSocketConnection.class, "走自定义接收数据");
				int dataLen = 0;
				byte[] temp = null;
				
				long curTime = System.currentTimeMillis();
				//获取报文头部长度
				int headLen = Commu.getInstence().getDataProcessListener().getRecvDataLength();
				LogUtil.i(SSLSocketConnection.class, "报文头上层返回长度为 " + headLen);
				if(headLen > 0)
				{
					//获取报文的头
					temp = new byte[headLen];
					while(true)
					{
						int readLen = is.read(temp, 0, headLen);
						if(readLen > 0) break;
						
						if(isTimeout(curTime, timeout * 1000))	//超时处理
						{
							throw new ConnectException(4, 
									LanguageUtils.getInstanse().getLanguageString("", "Receive timeout"));
						}
						
						try 
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e) 
						{
							throw new ConnectException(5, 
									LanguageUtils.getInstanse().getLanguageString("", "Receiving interrupt"));		
						}
					}
					DebugHelper.dumpHex(LanguageUtils.getInstanse().getLanguageString("", "<Recv packet header>"), temp);
				}
				
				//计算真实数据长度
				dataLen = Commu.getInstence().getDataProcessListener().getRecvDataRealLength(temp);	
				DebugHelper.d("SocketConnection", "------ <recv> " + dataLen + "(bytes) to receive ------");
				
				// If the derived length is zero or less, no body is read, and doPreRecvData
				// receives the header array or null.
				if(dataLen > 0)
				{
					temp = new byte[dataLen];
					int readLen = readFully(is, temp);
					DebugHelper.d("SocketConnection", "------ <recv> receive " + readLen + "(bytes) ------");
					DebugHelper.dumpHex("<recv>", temp);	
				}
				
				//交给上层预处理后返回
				return Commu.getInstence().getDataProcessListener().doPreRecvData(temp);
			}
		} catch (IOException e) {
			// Any IOException here, including a read timeout, becomes code 3.
			throw new ConnectException(3,
					LanguageUtils.getInstanse().getLanguageString("", "Receive IO error"));
		}
    }
    
    /** Reads until buf is full or the stream ends (one TLS read returns at most one record); returns the count read. */
    private static int readFully(InputStream is, byte[] buf) throws IOException
    {
        int n = 0;
        while (n < buf.length)
        {
            int r = is.read(buf, n, buf.length - n);
            // A return of -1 means end of stream. Stopping there lets the caller see a short count
            // instead of looping forever.
            if (r < 0) break;
            n += r;
        }
        return n;
    }

    public void disconnect() throws ConnectException
    {
    	LogUtil.i(SSLSocketConnection.class, "-----disconnect-----");
        try 
        {
       		// A socket that never connected is not closed, but the field is still cleared. A null
       		// socket throws, which is reported as code 6.
       		if(socket.isConnected()) 
       		{
        		DebugHelper.d("SocketConnection", "");
                socket.close();
            } 
            DebugHelper.d("SocketConnection", "关闭套接字成功");
            socket = null;  
            DebugHelper.d("SocketConnection", "------ <disconnect> [" + ip + " " + port + "] ------");
        } 
        catch (Exception e1) 
        {
        	throw new ConnectException(6, 
        			LanguageUtils.getInstanse().getLanguageString("关闭链接出错", "Close link error"));
        }
    }
    
	/**
	 * 处理接收超时
	 * @param startTime 起始时间
	 * @param timeout 超时时间
	 * @return 是否已超时
	 */
	private boolean isTimeout(long startTime, int timeout) 
	{
		// The check compares elapsed wall-clock milliseconds, so with a timeout of 30000 it is
		// true once more than 30000 ms have passed since startTime.
		long curTime = System.currentTimeMillis();
		if(curTime - startTime > timeout)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 发送数据定时器，超过5秒未发送成功，强制关闭流
	 * @param sockOs 需要处理的socket的流
	 */
	private void startTimer(final OutputStream sockOs)
	{
		LogUtil.i(SSLSocketConnection.class, "-----startTimer-----");
		// If a timer is already pending, no new one is scheduled and the earlier deadline stays.
		if(timer == null)
		{
			timer = new Timer();
			LogUtil.i(SSLSocketConnection.class, "-----timer非null-----");
			timer.schedule(new TimerTask() {
				public void run() 
				{
					try {
						// This runs on the Timer's thread, where closing the stream makes the
						// blocked write in send fail. Calling stopTimer afterwards clears the
						// field so the next send can arm a new timer.
						sockOs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					stopTimer();
				}
			}, 5000);
		}
	}
	
	/**
	 * 停止定时器
	 */
	private void stopTimer()
	{
		LogUtil.i(SSLSocketConnection.class, "-----stopTimer-----");
		if(timer != null)
		{
			LogUtil.i(SSLSocketConnection.class, "-----timer非null-----");
			// cancel drops a task that has not yet run. If the task already fired, it has cleared
			// the field itself, and this branch is skipped.
			timer.cancel();
			timer = null;
		}
	}
}
