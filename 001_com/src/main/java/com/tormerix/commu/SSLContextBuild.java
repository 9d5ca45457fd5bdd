/*
 * Builds a TLS SSLContext in one of two ways. One context has a trust manager that accepts every
 * certificate chain. The other has a trust store holding a single X.509 certificate read from the
 * app's assets. Both contexts supply only trust managers and leave key managers and randomness to
 * the provider defaults.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.log.LogUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL上下文构建
 * 
 */
public class SSLContextBuild {

	/**
	 * 不校验服务端证书（信任所有证书）
	 */
	public static SSLContext trustAllHttpsCertificates() throws Exception {
		// Both check methods return without throwing, which is how a chain is accepted; no
		// accepted issuers are listed.
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAll, null);
		return sc;
	}

	/**
	 * 只信任assets中以证书名称命名的X.509证书
	 * @param context 上下文
	 * @param params 通讯参数（getCer()为证书名称）
	 * @return SSL上下文，未设置证书时返回null
	 */
	public static SSLContext getSSLContext(Context context, CommuParams params) throws Exception {
		String cer = params.getCer();
		// With a null or empty certificate name the method returns null, and the caller must
		// handle that.
		if (cer == null || cer.length() == 0) {
			return null;
		}
		LogUtil.i(SSLContextBuild.class, "加载证书 " + cer);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty in-memory store, so the single entry added below is
		// its only trust anchor.
		keyStore.load(null, null);
		// The name is a file path under assets; a missing file throws IOException out of this
		// method.
		InputStream in = context.getAssets().open(cer);
		try {
			Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
			keyStore.setCertificateEntry("cer", certificate);
		} finally {
			in.close();
		}
		// A factory initialised from this one-entry store validates server chains only against
		// that certificate.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, tmf.getTrustManagers(), null);
		return sc;
	}
}
