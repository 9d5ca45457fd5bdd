/*
 * Keeps one shared instance that builds and hands out device binders for beeper, device info, LED,
 * PBOC, pinpad, printer, scan, card, GPS and serial port, each constructed from the context stored
 * by init. init must run first. It records app and firmware versions into the global verify data,
 * publishes the SDK version as a system property, creates each binder not yet present, and finally
 * sets the flag that every getter checks. After that, a getter returns its cached binder or builds
 * one if the field is still null. A verify flag decides whether data and print content are passed
 * to the DataVerify singleton, each under its own type prefix.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 
* @ClassName: ServiceManager 
* @Description: 所有设备服务的管理类
*  
*/ 
public class ServiceManager extends BaseService {

	/**
	 * Copied into the verify data's sdkVersion and written to the system property named by PROPTAG
	 * during init.
	 */
	public static final String VERSION = "2.0.19";
	/**
	 * Stays empty until init reads firmware version type 5 into it.
	 */
	public String SDK_VERSION = "";
	private static final String PROPTAG = "sys.pos.main_sdk_version";
	private static final String TAG = "ServiceManager";
	/**
	 * Created by the first getInstence call and returned unchanged by every later call.
	 */
	private static ServiceManager instence = null;
	
	private BeeperBinder beep = null;
	private DeviceInfoBinder deviceinfo = null;
	private LEDBinder  led = null;
	private PBOCBinder  pboc = null;
	private PinpadBinder  pinpad = null;
	private PrinterBinder  printer = null;	
	private ScanBinder  scan = null;
	private CardBinder  card = null;
	private GPSBinder gps = null;
	private SerialPortBinder serialPort = null;
	
	/**
	 * Set only as the last step of init; each getter throws AidlServiceException while it is
	 * false.
	 */
	private boolean bInitDevice = false;
	
	private ServiceManager(){}
	
	@JavascriptInterface
	public static ServiceManager getInstence() {
		if (instence == null) {
			instence = new ServiceManager();
		}
		return instence;
	}
	
	/**
	 * 
	* @Title: init 
	* @Description: 初始化设备服务
	* @param @param context
	* @return void
	 */
	@JavascriptInterface
	public void init(Context context) {
		// Kept so that the binders built here and by the getters' fallback all share this context.
		androidContext = context;
		LanguageUtils.getInstanse().init(context);
		LogUtil.openLog();
		DataVerify.getInstance().init();
		GlobalTransData.getInstance().init(context);
		
		LogUtil.i(this.getClass(), "准备获取verifyData数据");
		// Set before the package lookup so the SDK version is recorded even if that lookup fails.
		GlobalTransData.getInstance().vData.sdkVersion = VERSION;
		
		// On NameNotFoundException the stack trace is printed and the app version, name and
		// package fields keep whatever they held before.
		try {
			PackageInfo ainfo = context.getPackageManager().
					getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			GlobalTransData.getInstance().vData.appVersion = ainfo.versionName;
			GlobalTransData.getInstance().vData.appName = ainfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			GlobalTransData.getInstance().vData.appPackageName = ainfo.packageName;
			LogUtil.i(this.getClass(), "App版本："+GlobalTransData.getInstance().vData.appVersion);
			LogUtil.i(this.getClass(), "App名称："+GlobalTransData.getInstance().vData.appName);
			LogUtil.i(this.getClass(), "App包名："+GlobalTransData.getInstance().vData.appPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Each call reads one firmware version by numeric type code; the label in each message is
		// the name it is logged under.
		LogUtil.i(this.getClass(), "VERSION_TYPE_SP版本："+PosAccessoryManager.getDefault().getVersion(1));
		LogUtil.i(this.getClass(), "VERSION_TYPE_AP版本："+PosAccessoryManager.getDefault().getVersion(3));
		LogUtil.i(this.getClass(), "VERSION_TYPE_DSN版本："+PosAccessoryManager.getDefault().getVersion(7));
		LogUtil.i(this.getClass(), "VERSION_TYPE_DSN2版本："+PosAccessoryManager.getDefault().getVersion(8));
		LogUtil.i(this.getClass(), "VERSION_TYPE_HW版本："+PosAccessoryManager.getDefault().getVersion(4));
		LogUtil.i(this.getClass(), "VERSION_TYPE_KERNEL版本："+PosAccessoryManager.getDefault().getVersion(9));
		LogUtil.i(this.getClass(), "VERSION_TYPE_MP版本："+PosAccessoryManager.getDefault().getVersion(2));
		LogUtil.i(this.getClass(), "VERSION_TYPE_PSN版本："+PosAccessoryManager.getDefault().getVersion(6));
		// Type 5 is kept in SDK_VERSION and also reused below to build apVersion.
		SDK_VERSION = PosAccessoryManager.getDefault().getVersion(5);
		LogUtil.i(this.getClass(), "VERSION_TYPE_SDK版本："+SDK_VERSION);
		
		// Concatenates the type 3 and type 5 strings with no separator. String.valueOf and string
		// concatenation turn a null result into the text "null" rather than throwing.
		GlobalTransData.getInstance().vData.apVersion = String.valueOf(PosAccessoryManager.getDefault().getVersion(3))
				+PosAccessoryManager.getDefault().getVersion(5);
		LogUtil.i(this.getClass(), "SDK版本："+VERSION);
		// Publishes this class's own VERSION, not the firmware SDK version read above, under the
		// main SDK version property.
		AppUtil.setProp(PROPTAG,VERSION);

		LogUtil.i(this.getClass(), "verifyData数据："+GlobalTransData.getInstance().vData.toString());
		
		// The null checks below let init run more than once without replacing binders already
		// created.
		if (null == beep) {
			beep = new BeeperBinder(androidContext);
		}
		
		if (null == deviceinfo) {
			deviceinfo = new DeviceInfoBinder(androidContext);
		}
		
		if (null == led) {
			led = new LEDBinder(androidContext);
		}
		
		if (null == pinpad) {
			pinpad = new PinpadBinder(androidContext);
		}
		
		if (null == printer) {
			printer = new PrinterBinder(androidContext);
		}
		
		if (null == pboc) {
			pboc = new PBOCBinder(androidContext);
		}
		
		if (null == scan) {
			scan = new ScanBinder(androidContext);
		}
		
		if (null == card) {
			card = new CardBinder(androidContext);
		}
		
		// Only GPS construction is guarded. If it throws, gps stays null and init still completes,
		// and getGPS later retries construction without a guard.
		if (null == gps) {
			try {
				gps = new GPSBinder(androidContext);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.i(this.getClass(), e.getMessage());
			}
		}
		
		if (null == serialPort) {
			serialPort = new SerialPortBinder(androidContext);
		}
		
		// Reached only if no unguarded constructor above threw; otherwise the flag stays false and
		// every getter keeps refusing.
		bInitDevice = true;
	}
	
	/**
	 * 
	* @Title: getBeeper 
	* @Description: 获取蜂鸣器控制实例
	* @param @return 
	* @return BeeperBinder
	* @throws
	 */
	@JavascriptInterface
	public BeeperBinder getBeeper() {
		// All getters follow the same order: version check, then init check, then return the
		// cached binder or construct and cache a new one.
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.e(ServiceManager.class, "getBeeper 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version! "));
		}
		
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		
		if (null != beep) {
			return beep;
		}
		
		beep = new BeeperBinder(androidContext);
		return beep;
	}
	
	@JavascriptInterface
	public DeviceInfoBinder getDeviceinfo() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getDeviceinfo 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != deviceinfo) {
			return deviceinfo;
		}
		
		deviceinfo = new DeviceInfoBinder(androidContext);
		return deviceinfo;
	}
	
	@JavascriptInterface
	public LEDBinder getLed() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getLed 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		
		if (null != led) {
			return led;
		}
		
		led = new LEDBinder(androidContext);
		return led;
	}
	
	@JavascriptInterface
	public PBOCBinder getPboc() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getPboc 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != pboc) {
			return pboc;
		}
		
		pboc = new PBOCBinder(androidContext);
		return pboc;
	}
	
	@JavascriptInterface
	public PinpadBinder getPinpad() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getPinpad 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != pinpad) {
			return pinpad;
		}
		
		pinpad = new PinpadBinder(androidContext);
		return pinpad;
	}
	
	@JavascriptInterface
	public PrinterBinder getPrinter() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getPrinter 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != printer) {
			return printer;
		}
		
		printer = new PrinterBinder(androidContext);
		return printer;
	}
	
	@JavascriptInterface
	public ScanBinder getScan() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getScan 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != scan) {
			return scan;
		}
		
		scan = new ScanBinder(androidContext);
		return scan;
	}
	
	@JavascriptInterface
	public CardBinder getCard() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getCard 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != card) {
			return card;
		}
		
		card = new CardBinder(androidContext);
		return card;
	}
	
	@JavascriptInterface
	public GPSBinder getGPS() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getGPS 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != gps) {
			return gps;
		}
		
		// Unlike init, no try block here, so a GPSBinder constructor exception propagates to the
		// caller.
		gps = new GPSBinder(androidContext);
		return gps;
	}
	
	@JavascriptInterface
	public SerialPortBinder getSerialPort() {
		boolean bPerfectVersion = ifVersionPerfect();
		if (!bPerfectVersion) {
			LogUtil.i(ServiceManager.class, "getSerialPort 版本异常");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("service版本异常，请确认系统版本!","Service version exception, please confirm the system version!"));
		}
		if (!bInitDevice) {
			LogUtil.e(ServiceManager.class, "ServiceManager未初始化!");
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!",
					"ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
		}
		if (null != serialPort) {
			return serialPort;
		}
		
		serialPort = new SerialPortBinder(androidContext);
		return serialPort;
	}
	
	/**
	 * Always returns true, so the version check in each getter never throws.
	 */
	private boolean ifVersionPerfect() {
		boolean retVal = true;
		
		return retVal;
	}
	
	/**
	 * Splits on literal dots and parses the first three parts as signed bytes; for example
	 * "2.0.19" becomes {2, 0, 19}. Extra parts are only logged, and a part that is not numeric or
	 * exceeds 127 makes Byte.parseByte throw NumberFormatException.
	 */
	private byte[] getVersionCodes(String version){
		byte[] versionCodes = new byte[3];
		LogUtil.i(ServiceManager.class, "getVersionCodes:"+version);
		LogUtil.i(ServiceManager.class, "getVersionCodes:version.split().length"+version.split("\\.").length);
		
		String[] versionArrayStrings = version.split("\\.");
		LogUtil.i(ServiceManager.class, "getVersionCodes:versionArrayStrings.length"+versionArrayStrings.length);
		// A version with fewer than three dot-separated parts, such as "2.0", is rejected here
		// before any parsing.
		if (versionArrayStrings.length<3) {
			throw new AidlServiceException(LanguageUtils.getInstanse().getLanguageString("版本号异常", "Version number exception"));
		}
		for (int i = 0; i < versionArrayStrings.length; i++) {
			LogUtil.i(ServiceManager.class, "获取版本号字符串数组"+i+": "+versionArrayStrings[i]);
		}
		versionCodes[0] = Byte.parseByte(versionArrayStrings[0]);
		versionCodes[1] = Byte.parseByte(versionArrayStrings[1]);
		versionCodes[2] = Byte.parseByte(versionArrayStrings[2]);
		for (int i = 0; i < versionCodes.length; i++) {
			LogUtil.i(ServiceManager.class, "获取版本号byte数组"+i+": "+versionCodes[i]);
		}
		
		return versionCodes;
	}
	
	/**
	* @Title: forceinit 
	* @Description: 强制初始化设备服务
	* @param @param context
	* @param @param listener 初始化回调
	* @return void
	 */
	@JavascriptInterface
	public void forceinit(Context context, OnInitListener listener) {
		// Unconditionally replaces nine of the binder fields with new instances. All except GPS
		// use the context stored by init rather than the context argument, and the initialized
		// flag is left as it is, so the getters still require init.
		beep = new BeeperBinder(androidContext);
		deviceinfo = new DeviceInfoBinder(androidContext);
		led = new LEDBinder(androidContext);
		pinpad = new PinpadBinder(androidContext);
		printer = new PrinterBinder(androidContext);
		pboc = new PBOCBinder(androidContext);
		scan = new ScanBinder(androidContext);
		// A GPS failure is logged and skipped, leaving gps at its previous value, and the callback
		// still runs.
		try {
			gps = new GPSBinder(context);
		} catch (Exception e) { 
			e.printStackTrace();
			LogUtil.i(this.getClass(), e.getMessage());
		}
		serialPort = new SerialPortBinder(androidContext);
		// Reached only after every unguarded constructor succeeded; if one of them throws, the
		// exception propagates and onSucc is not called.
		listener.onSucc();
	}
	
	/**
	* @Title: synchSpTime 
	* @Description: 同步Sp时间和系统时间，精确到分钟一致时不同步
	* @param 
	* @return void
	 */
	private void synchSpTime(){
		//获取SP时间
		Log.d(TAG, "获取SP时间");
		// Requires deviceinfo to be built already, since it is dereferenced without a null check.
		byte[] spTime = deviceinfo.getSpTime();
		Log.d(TAG, "获取SP时间:"+BCDHelper.hex2DebugHexString(spTime,spTime.length));
		
		//获取系统时间
		String inputFormatter = "yyyyMMddHHmmss";
		// Produces a 14-digit year-to-second string. As the comparison below relies on, BCD index
		// 0 holds the century digits, indexes 1 to 5 hold two-digit year through minute, and index
		// 6 holds seconds.
		SimpleDateFormat formatter = new SimpleDateFormat(inputFormatter);
		String sysTime = formatter.format(new Date());
		Log.d(TAG, "获取系统时间:"+sysTime);
		byte[] sysTimeBcd = BCDHelper.stringToBcd(sysTime,sysTime.length());
		
		//比较系统时间和SP时间（年的后两位至分钟），不一致则同步
		if(!BCDHelper.memcmp(spTime, 0, sysTimeBcd, 1, 5)) {
			Log.d(TAG, "sp时间与系统时间不匹配，同步！");
			//5个字节
			System.arraycopy(sysTimeBcd, 1, spTime, 0, 5);
			// The five bytes were copied into spTime in place, so any SP bytes after index 4 are
			// sent back unchanged.
			deviceinfo.setSpTime(spTime);
		}
	}
	
	/**
	 * Held here for other code to set and read; nothing in this class reads it.
	 */
	private boolean isLibExist = false;
	public void setIsLibExist(boolean isLibExist) {
		this.isLibExist = isLibExist;
	}
	public boolean getIsLibExist() {
		return isLibExist;
	}
	
	/**
	 * 0, the default, enables forwarding in verifyData and verifyPrint; 1 disables it.
	 */
	private int VerifyFlag = 0;
	public int getVerifyFlag() {
		return VerifyFlag;
	}
	public void setVerifyFlag(int flag) {
		// Any value other than 0 or 1 is ignored, and the previous flag is kept.
		if (flag==0 || flag==1) {
			VerifyFlag = flag;
		}
	}
	
	/**
	* @Title: verifyData 
	* @Description: 基础数据验证
	* @param @param data
	* @return void
	 */
	public void verifyData(String data) {
		// The "0##" prefix tags the payload as basic data for DataVerify.
		if (VerifyFlag == 0) {
			DataVerify.getInstance().verifyData("0##"+data);
		}
	}
	/**
	 * 
	* @Title: verifyPrint 
	* @Description: 打印内容验证
	* @param @param data
	* @return void
	 */
	public void verifyPrint(String data) {
		// The "1##" prefix tags the payload as print content.
		if (VerifyFlag == 0) {
			DataVerify.getInstance().verifyPrint("1##"+data);
		}
	}
	
	/**
	 * 
	* @Title: verifySelf 
	* @Description: 自验证 
	* @param @param data
	* @return void
	 */
	public void verifySelf(String data) {
		// Not gated by VerifyFlag, so self verification is always forwarded, tagged with "2##".
		DataVerify.getInstance().verifySelf("2##"+data);
	}
	

}
