/*
 * Takes print jobs as JSON plus optional bitmaps, or as direct calls that add text and images, and
 * builds them in the cache of one opened PosPrinter before printing. It relays the printer's
 * events to a caller-supplied OnPrinterListener. print and printNoFeed run on a single-thread
 * queue: they parse the "spos" array into models held by AIDLPrintTaskManager, pass each model to
 * PrintModel to set font and alignment and add its content, then call print. mPrintEventListener
 * turns printer status codes into finish or error callbacks through the inner PrinterListener,
 * which forwards them to printer_callback. Shared instance state (mPosPrinter, printer_callback,
 * index, feedlineNum, CallBackCount) ties these calls together, and a broadcast receiver reopens
 * the printer when the underlying service restarts.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.ConstParam;
import com.tormerix.define.PrinterInfo;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.verifyData;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinter.Parameters;
import com.pos.sdk.printer.PosPrinterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every cache and parameter method dereferences mPosPrinter directly, so each needs a printer
 * opened by the constructor, selectPosPrinter or the reconnect receiver.
 */
public class PrinterBinder extends BaseService{

	/**
	 * Listener for the current job. print, printNoFeed, beginPrint and refreshCallBack each
	 * replace it, so any event that arrives later goes to the newest listener.
	 */
	private OnPrinterListener printer_callback = null;
	/**
	 * Cached description of the selected printer. getPrinterInfoForNow fills it lazily and
	 * selectPosPrinter overwrites it.
	 */
	private PrinterInfo mPrinterInfo = null;
	/**
	 * Forwarding adapter: each method logs and calls printer_callback only when one is set, so
	 * events with no listener are dropped without error.
	 */
	private PrinterListener printerListener = new PrinterListener() {

		@Override
		public void onStart() {
			if(printer_callback!=null){
				LogUtil.i(this.getClass(), "printerListener.onStart");
				printer_callback.onStart();
			}
		}
		
		@Override
		public void onFinish() {
			if(printer_callback!=null){
				LogUtil.i(this.getClass(), "printerListener.onFinish");
				printer_callback.onFinish();
			}
		}
		
		@Override
		public void onError(int error, String detail) {
			if(printer_callback!=null){
				LogUtil.i(this.getClass(), "printerListener.onError" + ":" + error + ":" + detail);
				printer_callback.onError(error, detail);
			}
		}
	};
	private static String bmp_url = ConstParam.BILL_Path+"sign/sign" + "/bmp.bmp";
	/**
	 * Static and shared by all instances; PrintModel overwrites it for each image with the path of
	 * the bitmap it just saved.
	 */
	private static String jpg_url = ConstParam.BILL_Path+"sign/sign" + "/jpg.bmp";
	/**
	 * Position in the caller's bitmap array of the next image to print. PrintModel advances it
	 * once per type-2 model that finds a bitmap, and print and printNoFeed reset it to 0 after the
	 * cache is built.
	 */
	private int index=0;
	/**
	 * Extra blank lines that print appends after its fixed three. It is set by printBottomFeedLine
	 * and kept for all later jobs.
	 */
	private int feedlineNum=0;

	private static int ScreenSize=384;//打印机像素宽度
	private JSONObject Jpaser = null;
	private String feedline="";

	private static String TAG = "AIDLPrinterService";
	private PosPrinter mPosPrinter = null;
	/**
	 * Set to 1 at the start of each job. mPrintEventListener.onError reports only while it is
	 * positive and then decrements it, so a job gets at most one onError-based report.
	 */
	private int CallBackCount = 1;
	// Jobs share the static task list and the printer cache, so they run one at a time, in call order
	private static final ExecutorService printQueue = Executors.newSingleThreadExecutor();
	
	/**
	 * Opens printer 0 only when the device reports at least one printer; otherwise mPosPrinter
	 * stays null and the printing methods cannot be used.
	 */
	public PrinterBinder(Context context){
		
		this.androidContext=context;
		// Field initializers run before this body, so mPosPrinter is always null here and the
		// check always passes for a new instance.
		if (mPosPrinter == null) {
			// printerNum is kept for selectPosPrinter's range check. Its "= 0" initializer,
			// declared below, also runs before this body, so this assignment stands.
			printerNum = PosPrinter.getNumberOfPrinters();
			if(printerNum > 0){
				LogUtil.i(getClass(), "打印机数量为:" + printerNum);
				PosPrinterInfo printerInfo = new PosPrinterInfo();
				PosPrinter.getPrinterInfo(0, printerInfo);
				// The width is only logged, and only when mPixelX is not 1048575; nothing here
				// uses it further.
				if(printerInfo != null && printerInfo.mPixelX != 1048575){
					LogUtil.i(getClass(), "获取打印机X轴像素点长度为" + printerInfo.mPixelX);
				}
				mPosPrinter = PosPrinter.open(0);
			}else{
				LogUtil.e(getClass(), "无打印机！请检查设备！");
			}
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RECONNECT_POS_SERVICE);
		// myReceiver is already set here because instance initializers run before the constructor
		// body.
		context.registerReceiver(myReceiver, filter);
	}
	/**
	 * Codes passed to OnPrinterListener.onError; mPrintEventListener maps printer status values to
	 * them.
	 */
	public static final int PRINTER_ERROR_NO_PAPER = -40002;//打印机缺纸
	public static final int PRINTER_ERROR_OVER_HEAT = -40003;//打印机过热
	public static final int PRINTER_ERROR_OTHER = -40005;//其他错误
	// 底层service异常时发出的广播，收到后重新初始化打印机实例
	public static final String ACTION_RECONNECT_POS_SERVICE = "com.pos.action.RECONNECT_POS_SERVICE";
	private int printerNum = 0;
	/**
	 * Reopens the printer only if at least one is still reported, otherwise the old handle is
	 * kept. The new handle receives mPrintEventListener only on the next print or beginPrint call,
	 * because those are where it is attached.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {  
		  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	LogUtil.e(getClass(), "底层service出现异常，重新初始化打印机实例");
			if(PosPrinter.getNumberOfPrinters() > 0){
				PosPrinterInfo printerInfo = new PosPrinterInfo();
				PosPrinter.getPrinterInfo(0, printerInfo);
				if(printerInfo != null && printerInfo.mPixelX != 1048575){
					LogUtil.i(getClass(), "获取打印机X轴像素点长度为" + printerInfo.mPixelX);
				}
				mPosPrinter = PosPrinter.open();
			}
        }  
    }; 
	/**
	 * Reads printer 0 on the first call only. After that it returns the cached object, which
	 * changes only when selectPosPrinter updates it.
	 */
	public PrinterInfo getPrinterInfoForNow(){
		if(mPrinterInfo == null){
			mPrinterInfo = new PrinterInfo();
			PosPrinterInfo printerInfo = new PosPrinterInfo();
			PosPrinter.getPrinterInfo(0, printerInfo);
			mPrinterInfo.setType(printerInfo.mType);
			mPrinterInfo.setName(printerInfo.mName);
			mPrinterInfo.setMac(printerInfo.mAddress);
			mPrinterInfo.setId(0);
		}
		return mPrinterInfo;
	}
	
	public int getPrinterNum(){
		return PosPrinter.getNumberOfPrinters();
	}
	
	/**
	 * Returns null, not an empty list, when no printer is reported. It also refreshes printerNum
	 * for selectPosPrinter. For example, two printers give entries with ids 0 and 1.
	 */
	public List<PrinterInfo> getPrinterInfo(){
		List<PrinterInfo> mList = new ArrayList<PrinterInfo>();
		printerNum = PosPrinter.getNumberOfPrinters();
		if(printerNum > 0){
			LogUtil.i(getClass(), "getNumberOfPrinters numOfPrinter= "+ printerNum);
			PosPrinterInfo printerInfo = null;
			PrinterInfo info = null;
			for(int i=0;i<printerNum;i++){
				printerInfo = new PosPrinterInfo();
				info = new PrinterInfo();
				PosPrinter.getPrinterInfo(i, printerInfo);
				LogUtil.i(getClass(), "i = "+ i + ", info= " +printerInfo.toString());
				info.setType(printerInfo.mType);
				info.setName(printerInfo.mName);
				info.setMac(printerInfo.mAddress);
				info.setId(i);
				mList.add(info);
			}
			return mList;
		}else{
			return null;
		}
	}
	
	/**
	 * The index is checked against printerNum from the last count (constructor or getPrinterInfo).
	 * With printerNum 2 and index 2, the test 2 > 1 returns false and leaves the current printer
	 * open.
	 */
	public boolean selectPosPrinter(int index){
		boolean result = false;
		if(index > (printerNum-1)){
			LogUtil.e(getClass(), "选择打印机索引溢出，设备打印机数目为" + printerNum + "选择索引不能大于"+(printerNum-1) +"选择索引" + this.index);
			return false;
		}
		// The current handle is released before another is opened, so only one PosPrinter is held
		// at a time.
		if(mPosPrinter != null){
			LogUtil.i(getClass(), "release PosPrinter!");
			mPosPrinter.release();
			mPosPrinter = null;
		}
		LogUtil.i(getClass(), "selectPosPrinter ["+index+"]");
		mPosPrinter = PosPrinter.open(index);
		PosPrinterInfo printerInfo = new PosPrinterInfo();
		if(mPrinterInfo == null){
			mPrinterInfo = new PrinterInfo();
		}
		if(mPosPrinter != null){
			PosPrinter.getPrinterInfo(index, printerInfo);
			result = true;
			mPrinterInfo.setType(printerInfo.mType);
			mPrinterInfo.setName(printerInfo.mName);
			mPrinterInfo.setMac(printerInfo.mAddress);
			mPrinterInfo.setId(index);
		}else{
			result = false;
			//选择有问题，自动切换为内置打印机
			mPosPrinter = PosPrinter.open(0);
			PosPrinter.getPrinterInfo(0, printerInfo);
			mPrinterInfo.setType(printerInfo.mType);
			mPrinterInfo.setName(printerInfo.mName);
			mPrinterInfo.setMac(printerInfo.mAddress);
			mPrinterInfo.setId(0);
		}
		return result;
	}
	

	
	/**
	 * Returns at once; the job runs later on printQueue, and its outcome reaches the caller only
	 * through the listener.
	 */
	@JavascriptInterface
	public void print(final String json, final Bitmap[] bitmap, final OnPrinterListener listener){
		
		printQueue.execute(new Runnable(){
			@Override
			public void run() {
				
				// The job's JSON is stored in the shared vData and passed to verifyPrint before
				// anything is parsed or printed.
				GlobalTransData.getInstance().vData.printStr=json;
				ServiceManager.getInstence().verifyPrint(GlobalTransData.getInstance().vData.toPString());
				CallBackCount=1;
				// Key-stroke step printing stays off while the job runs. It is turned back on by
				// the event listener, or by the JSON failure path below.
				setPrintStepEnable(false);
				// The listener must be in place before onStart and before print, or the early
				// events would go to the previous caller.
				printer_callback = listener;
				
				try {
					Jpaser =  new JSONObject(json);
					LogUtil.i(this.getClass(), "-------获取打印单元数据------");
					// A top-level "spos" array is required; if it is missing or malformed, a
					// JSONException sends the job to the error path.
					JSONArray jsonarray = Jpaser.getJSONArray("spos");
					
					
					for (int i = 0; i < jsonarray.length(); i++) {
						LogUtil.i(this.getClass(), "获取第" + (i+1) + "JSON数据");
						AIDLPrintModel model = new AIDLPrintModel(jsonarray.getJSONObject(i));
						// Tasks accumulate in a static manager. Because the queue runs one job at
						// a time and each job clears it, PrintModel sees only this job's models.
						AIDLPrintTaskManager.addTask(model);
					}
					

					LogUtil.i(this.getClass(), "-------开始打印数据------");
					// Clearing the cache drops anything queued earlier with addText or addBitMap,
					// so only this job's content is printed.
					mPosPrinter.cleanCache();
					mPosPrinter.setOnEventListener(mPrintEventListener);
					for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
						AIDLPrintModel model = AIDLPrintTaskManager.getTask(i);
						LogUtil.i(this.getClass(), "组织第" + (i+1) + "条打印数据");
						PrintModel(model,bitmap);
					}
					AIDLPrintTaskManager.clearTask();
					index=0;
					LogUtil.i(this.getClass(), "-------onStart()------");
					// onStart is reported after the content is built but before print is called.
					printerListener.onStart();
					
					LogUtil.i(this.getClass(), "-------组织feedline------");
					// 末尾追加空行走纸
					feedline="\n\n\n";
					for(int i=0;i<feedlineNum;i++){
						feedline =feedline+ "\n";
					}
					mPosPrinter.addTextToCurCache(feedline);
					LogUtil.i(this.getClass(), "-------Print()------");
					// Starts printing; completion or failure arrives later through
					// mPrintEventListener.
					mPosPrinter.print();
				} catch (JSONException e) {
					e.printStackTrace();
					// Clearing here removes any models added before the bad entry, so the next job
					// starts with an empty task list.
					AIDLPrintTaskManager.clearTask();
					setPrintStepEnable(true);
					printerListener.onError(PRINTER_ERROR_OTHER,
							LanguageUtils.getInstanse().getLanguageString("其他错误", "Other errors"));
				}
				
			}
		  });
		
	}
	
	@JavascriptInterface
	public void printNoFeed(final String json, final Bitmap[] bitmap, final OnPrinterListener listener){
		printQueue.execute(new Runnable(){
			@Override
			public void run() {
				
				GlobalTransData.getInstance().vData.printStr=json;
				ServiceManager.getInstence().verifyPrint(GlobalTransData.getInstance().vData.toPString());
				
				CallBackCount=1;
				setPrintStepEnable(false);
				printer_callback = listener;
				try {
					Jpaser =  new JSONObject(json);
					LogUtil.i(this.getClass(), "-------获取打印单元数据------");
					JSONArray jsonarray = Jpaser.getJSONArray("spos");
					
					
					for (int i = 0; i < jsonarray.length(); i++) {
						LogUtil.i(this.getClass(), "获取第" + (i+1) + "JSON数据");
						AIDLPrintModel model = new AIDLPrintModel(jsonarray.getJSONObject(i));
						AIDLPrintTaskManager.addTask(model);
					}
					
					LogUtil.i(this.getClass(), "-------开始打印数据------");
					mPosPrinter.cleanCache();
					mPosPrinter.setOnEventListener(mPrintEventListener);
					for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
						AIDLPrintModel model = AIDLPrintTaskManager.getTask(i);
						LogUtil.i(this.getClass(), "组织第" + (i+1) + "条打印数据");
						PrintModel(model,bitmap);
					}
					AIDLPrintTaskManager.clearTask();
					index=0;
					LogUtil.i(this.getClass(), "-------onStart()------");
					printerListener.onStart();
					LogUtil.i(this.getClass(), "-------Print()------");
					mPosPrinter.print();
				} catch (JSONException e) {
					e.printStackTrace();
					AIDLPrintTaskManager.clearTask();
					setPrintStepEnable(true);
					printerListener.onError(PRINTER_ERROR_OTHER,
							LanguageUtils.getInstanse().getLanguageString("其他错误", "Other errors"));
				}
				
			}
		  });
		
		
	}
	
	
	@JavascriptInterface
	public void printBottomFeedLine(int num){
		// Runs on the caller's thread, while print reads the value on the queue thread, so the
		// value in effect when a queued job actually runs is used. printNoFeed ignores it.
		feedlineNum=num;
		
	}
	

	/**
	 * Maps printer events to the caller's callbacks. In onError the status argument 1 becomes
	 * overheat, 2 becomes no paper, and anything else becomes "other".
	 */
	PosPrinter.EventListener mPrintEventListener = new PosPrinter.EventListener() {
		@Override
		public void onError(PosPrinter printer, int mStatus, int extra) {
			LogUtil.i(this.getClass(), "打印onError返回 status = " + mStatus + " extra = " + extra);
			// For example, the first onError of a job reports and drops CallBackCount from 1 to 0,
			// so a second onError for the same job is only logged.
			if (CallBackCount > 0) {
				switch (mStatus) {
					case 1:
						printerListener.onError(PRINTER_ERROR_OVER_HEAT,
								LanguageUtils.getInstanse().getLanguageString("打印机过热", "Printer overheat"));
						break;
					case 2:
						printerListener.onError(PRINTER_ERROR_NO_PAPER,
								LanguageUtils.getInstanse().getLanguageString("打印机缺纸", "Printer out of paper"));
						break;
					default:
						printerListener.onError(PRINTER_ERROR_OTHER,
								LanguageUtils.getInstanse().getLanguageString("其他错误", "Other errors"));
						break;
				}
				LogUtil.i(this.getClass(), "finishBroadcast---");
				LogUtil.i(this.getClass(), "unregister");
				setPrintStepEnable(true);
				CallBackCount--;
			}
		}

		@Override
		public void onInfo(PosPrinter printer, int  what, int extra) {
			PosPrintStateInfo mPrintStatInfo = new PosPrintStateInfo();
			mPosPrinter.getPrintStateInfo(mPrintStatInfo);
			int mStatus = mPrintStatInfo.mState;
			LogUtil.i(this.getClass(), "打印onInfo返回 status = " + mStatus + " what = " + what + " extra = " + extra);
			if (CallBackCount > 0) {
				switch (mStatus) {
					case 5:
						printerListener.onError(PRINTER_ERROR_OVER_HEAT,
								LanguageUtils.getInstanse().getLanguageString("打印机过热", "Printer overheat"));
						setPrintStepEnable(true);
						break;
					case 4:
						printerListener.onError(PRINTER_ERROR_NO_PAPER,
								LanguageUtils.getInstanse().getLanguageString("打印机缺纸", "Printer out of paper"));
						setPrintStepEnable(true);
						break;
					case 1:
						printerListener.onFinish();
						setPrintStepEnable(true);
						break;
					case 6:
						printerListener.onError(PRINTER_ERROR_OTHER,
								LanguageUtils.getInstanse().getLanguageString("其他错误", "Other errors"));
						setPrintStepEnable(true);
						break;
				}
			}
		}

		@Override
		public void onCursorChanged(PosPrinter printer, int lastCursor, int before_AddCursor, int lastStringCode, int before_AddStringCode) {
			
		}
	};
	
	@JavascriptInterface
	public void PrintModel(AIDLPrintModel model,Bitmap[] bitmap) {
		PosPrinter.Parameters mPrintParams = mPosPrinter.getParameters();
		PosPrintStateInfo mPrintStatInfo = new PosPrintStateInfo();
		switch(model.getContentType()){	
			case 1:
			LogUtil.i(getClass(), "-------增加文本打印数据------");
			LogUtil.i(getClass(), "-------设置字体大小:"+model.getSize());
			mPrintParams.setFontSize(model.getSize());	//设置字体大小
			LogUtil.i(getClass(), "-------增加文本打印数据1------");
			LogUtil.i(getClass(), "加粗 = "+model.getBold());
			LogUtil.i(getClass(), "斜体 = "+model.getItalic());
			// Font effect: bold and italic give 3, bold alone 1, italic alone 2, neither 0.
			if(model.getBold() && model.getItalic()){
				LogUtil.i(getClass(), "加粗斜体 ");
				mPrintParams.setFontEffet(3);
			}else if(model.getBold() && !model.getItalic()){
				LogUtil.i(getClass(), "加粗");
				mPrintParams.setFontEffet(1);
			}else if(model.getItalic() && !model.getBold()){
				LogUtil.i(getClass(), "斜体");
				mPrintParams.setFontEffet(2);
			}else{
				LogUtil.i(getClass(), "正常");
				mPrintParams.setFontEffet(0);
			}
			// Position 5, 6 and 7 give alignment 0, 1 and 2.
			switch(model.getPosition()) {
				case 5:
					mPrintParams.setPrintAlign(0 );
					mPosPrinter.setParameters(mPrintParams);
					mPosPrinter.addTextToCurCache(model.getContent());
					LogUtil.i(getClass(), "left");
					break;
				case 6:
					mPrintParams.setPrintAlign(1 );
					mPosPrinter.setParameters(mPrintParams);
					mPosPrinter.addTextToCurCache(model.getContent());
					LogUtil.i(getClass(), "center");
					break;	
				case 7:
					mPrintParams.setPrintAlign(2 );
					mPosPrinter.setParameters(mPrintParams);
					mPosPrinter.addTextToCurCache(model.getContent());
					LogUtil.i(getClass(), "right");
					break;
				// Text with any other position is still printed, left-aligned, whereas images with
				// such a position are not added at all.
				default:
					mPrintParams.setPrintAlign(0 );
					mPosPrinter.setParameters(mPrintParams);
					mPosPrinter.addTextToCurCache(model.getContent());
					LogUtil.i(getClass(), "left");
				}	
    		break;
			case 2: 
				LogUtil.i(getClass(), "-------增加JPG图片数据------");
				// Bitmaps are used in order. A type-2 model with no remaining or non-null bitmap
				// adds nothing and does not advance index.
				if(bitmap!=null && index<bitmap.length && bitmap[index]!=null){
					// index is incremented before the file name is built, so the first bitmap is
					// saved as jpg1.bmp.
					Bitmap fixedBitmap=getFixedBitmap(bitmap[index++]);
					int width=fixedBitmap.getWidth();
					SaveBitmap save=new SaveBitmap();
					save.saveBmp(fixedBitmap, "jpg"+index+".bmp");
					// The cache is given this path, so it has to match where saveBmp wrote the
					// file for the same name.
					jpg_url = ConstParam.BILL_Path+ "jpg"+index+".bmp";
					
					LogUtil.i(getClass(), "路径:"+jpg_url+" 宽度为:"+width);
					// getFixedBitmap normally returns a width that is a multiple of 8, so this
					// check usually passes; only positions 5 to 7 add the image.
					if(width%8==0){
						switch(model.getPosition()) {
						case 5:
							mPrintParams.setPrintAlign(0 );
							mPosPrinter.setParameters(mPrintParams);
							mPosPrinter.addBmpToCurCache(jpg_url);
							break;
						case 6:
							mPrintParams.setPrintAlign(1 );
							mPosPrinter.setParameters(mPrintParams);
							mPosPrinter.addBmpToCurCache(jpg_url);
							break;	
						case 7:
							mPrintParams.setPrintAlign(2 );
							mPosPrinter.setParameters(mPrintParams);
							mPosPrinter.addBmpToCurCache(jpg_url);
							break;
					}	
				}
			}
				break;
			case 3: 
				
				LogUtil.i(getClass(), "-------增加一维码图片数据------");
				LogUtil.i(getClass(), "路径:"+model.getContent()+" 宽度为:"+model.getSize());
				// Barcode images are added only when their declared width is a multiple of 8 and
				// the position is 5 to 7; otherwise the model is skipped silently.
				if(model.getSize()%8==0){
					switch(model.getPosition()) {
						case 5:
							mPrintParams.setPrintAlign(0 );
							mPosPrinter.setParameters(mPrintParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;	
						case 6:
							mPrintParams.setPrintAlign(1 );
							mPosPrinter.setParameters(mPrintParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;	
						case 7:
							mPrintParams.setPrintAlign(2 );
							mPosPrinter.setParameters(mPrintParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
					}
				}
				break;
			case 4:  
				LogUtil.i(getClass(), "-------增加二维码图片数据------");
				LogUtil.i(getClass(), "路径:"+model.getContent()+" 宽度为:"+model.getSize());
				// Same rule as for barcodes: a width that is a multiple of 8 and a position of 5
				// to 7 are both required.
				if(model.getSize()%8==0){
					switch(model.getPosition()) {
					case 5:
						mPrintParams.setPrintAlign(0 );
						mPosPrinter.setParameters(mPrintParams);
						mPosPrinter.addBmpToCurCache(model.getContent());
						break;	
					case 6:
						mPrintParams.setPrintAlign(1 );
						mPosPrinter.setParameters(mPrintParams);
						mPosPrinter.addBmpToCurCache(model.getContent());
						break;	
					case 7:
						mPrintParams.setPrintAlign(2 );
						mPosPrinter.setParameters(mPrintParams);
						mPosPrinter.addBmpToCurCache(model.getContent());
						break;
					}
				}
				break; 			 
		}
		LogUtil.i(getClass(), "添加数据成功");
	
	
	}
	
	
	
	@JavascriptInterface
	public Bitmap getFixedBitmap(Bitmap bitmap){
		int fix;
		LogUtil.i(this.getClass(), "getFixedBitmap");
		int Width =bitmap.getWidth();
		int Height =bitmap.getHeight();
		LogUtil.i(this.getClass(), "原来width = " + Width + " 原来height = "+Height);
		int width=ScreenSize<Width?ScreenSize:Width;
		// Integer division truncates the height; for example, 250*384/500 gives exactly 192.
		Height=Height*width/Width;
		if(width%8!=0){
			if(width>8){
				fix=width%8;
				LogUtil.i(this.getClass(), "宽度大于8 缩放fix = " + fix);
				width=width-(fix);
				Height=Height-(fix);
			}else{
				LogUtil.e(this.getClass(), "图片宽度小于8，请确认图片是否存在异常");
				fix=8-(width%8);
				LogUtil.i(this.getClass(), "宽度小于8 扩大fix = " + fix);
				width=width+(fix);
				Height=Height+(fix);
			}
		}
		LogUtil.i(this.getClass(), "width = " + width);
		LogUtil.i(this.getClass(), "height = " + Height);
		return Bitmap.createScaledBitmap(bitmap, width, Height, true);
	}
	
	
	/**
	 * isBusy reads the current state and treats 0 and 1 as idle. getErrorCode and getErrorMsg
	 * return the state from the last isBusy call, or 0 if it has never been called.
	 */
	private class PrintStatus {
		private PosPrintStateInfo statInfo = null;
		private int mStatus = 0;

		public boolean isBusy() {
			this.statInfo = new PosPrintStateInfo();
			mPosPrinter.getPrintStateInfo(this.statInfo);
			this.mStatus = this.statInfo.mState;
			if ((this.mStatus != 1)&&
					(this.mStatus != 0)){

				LogUtil.i(this.getClass(), "打印机正忙! mStatus = "+mStatus +" details = "+getPrinterErrorDetail(this.mStatus));
				return true;
			
			}
			return false;
		}

		public int getErrorCode() {
			return this.mStatus;
		}

		public String getErrorMsg() {
			return getPrinterErrorDetail(this.mStatus);
		}

		public String getPrinterErrorDetail(int status) {
			switch (status) {
			case 4:
				return LanguageUtils.getInstanse().getLanguageString("打印机缺纸", "Printer out of paper");
			case 5:
				return LanguageUtils.getInstanse().getLanguageString("打印机过热", "Printer overheat");
			case 2:
				return LanguageUtils.getInstanse().getLanguageString("正在排版", "It's typesetting");
			case 3:
				return LanguageUtils.getInstanse().getLanguageString("正在打印", "Printing");
			}

			return LanguageUtils.getInstanse().getLanguageString("未知错误", "An unknown error");
		}
	}
	

	
	
	
	/**
	 * Internal channel between the event handling and printer_callback, so the null check and
	 * logging live in one place.
	 */
	private interface PrinterListener {

		void onStart();

		void onFinish();

		void onError(int error, String detail);
	}

	
	
	/**
	 * 设置字体大小
	 * @param  size
	 * 字体大小
	 */
	
	@JavascriptInterface
	public void setFontSize(int size) {
		// Reads, changes and writes back the whole parameter set. A later text model in PrintModel
		// overwrites this size with its own.
		Parameters mPrintParams = mPosPrinter.getParameters();
		mPrintParams.setFontSize(size);
		mPosPrinter.setParameters(mPrintParams);
	}

	/**
	 * 设置打印字体（/system/fonts/下的字体文件名）
	 * @param name
	 * 字体名称                
	 * 
	 */
	@JavascriptInterface
	public void setPrintFont(String name){
		// Rejects names that could leave the fonts folder.
		if(!isPlainRelativeName(name)){
			LogUtil.e(getClass(), "字体名称无效:" + name);
			return;
		}
		Parameters mPrintParams = mPosPrinter.getParameters();
		mPrintParams.setFontName("/system/fonts/" + name);
		mPosPrinter.setParameters(mPrintParams);
	}
	
	/**
	 * 设置本地字库
	 * @param name
	 * 字体名称   (字体文件放到assets目录下)     
	 * 
	 */
	@JavascriptInterface
	public void setPrintFontByAsserts(String name){
		if(!isPlainRelativeName(name)){
			LogUtil.e(getClass(), "字体名称无效:" + name);
			return;
		}
		// The file is copied to SD_Path + "fonts/" but the font name is built from
		// ASSERT_FONTS_Path, so both constants must name the same folder for the copied file to be
		// used.
		FileOperate.copyFileToSD(androidContext, name, ConstParam.SD_Path + "fonts/", name);
		Parameters mPrintParams = mPosPrinter.getParameters();
		mPrintParams.setFontName(ConstParam.ASSERT_FONTS_Path + name);
		mPosPrinter.setParameters(mPrintParams);
	}
	
	/**
	 * Rejects null, empty, absolute names and any ".." segment, splitting on both slash kinds. For
	 * example, "sub/../x.ttf" is rejected and "a/b.ttf" is accepted.
	 */
	private static boolean isPlainRelativeName(String name){
		if(name == null || name.length() == 0 || name.startsWith("/") || name.startsWith("\\")){
			return false;
		}
		for(String part : name.split("[/\\\\]")){
			if("..".equals(part)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 设置打印单步
	 * @param  enable
	 * true:使能打印单步，false:不使能打印单步     
	 * 
	 */
	
	private void setPrintStepEnable(boolean enable) {
		// Key-stroke stepping is set to 1 when enabled and 0 when disabled.
		Parameters mPrintParams = mPosPrinter.getParameters();
		if(enable) {
			mPrintParams.setPrintStepByKeyStroke(1);
		} else {
			mPrintParams.setPrintStepByKeyStroke(0);
		}
		mPosPrinter.setParameters(mPrintParams);
	}
	
	/**
	 * 设置打印灰度
	 * @param gray
	 * 灰度值       
	 * 
	 * 
	 */
	
	@JavascriptInterface
	public void setPrintGray(int gray) {
		Parameters mPrintParams = mPosPrinter.getParameters();
		mPrintParams.setPrintGray(gray);
		mPosPrinter.setParameters(mPrintParams);
	}
	
	
	/**
	 * 设置打印行间距
	 * @param space
	 * 行间距       
	 * 
	 * 
	 */
	@JavascriptInterface
	public void setLineSpace(int space) {
		Parameters mPrintParams = mPosPrinter.getParameters();
		mPrintParams.setLineSpace(space);
		mPosPrinter.setParameters(mPrintParams);
	}

	
	/**
	 * 设置打印参数
	 * @param outParams
	 * PosPrinter.Parameters         
	 * 
	 * 
	 */
	@JavascriptInterface
	public void setParameters(Parameters outParams) {
		// Replaces the whole parameter set; later PrintModel and setter calls start from these
		// values.
		mPosPrinter.setParameters(outParams);
	}

	/**
	 * 获取全部打印参数
	 * @return PosPrinter.Parameters         
	 * 
	 * 
	 */
	@JavascriptInterface
	public Parameters getParameters() {
		return mPosPrinter.getParameters();
	}

	/**
	 * 清除添加的缓存内容
	 */
	@JavascriptInterface
	public void cleanCache() {
		mPosPrinter.cleanCache();
		// printStr is reset as well, so the text sent to verifyPrint matches what is in the cache.
		GlobalTransData.getInstance().vData.printStr = "";
	}



	
	/**
	 * 增加文本到打印缓存
	 * @param text
	 * text:文本字符串     
	 * 
	 * 说明:调用此方法后只往打印缓存中添加内容，并不直接进行打印
	 */
	@JavascriptInterface
	public void addText(String text) {
		// The text is added to both the cache and printStr, so beginPrint verifies the same text
		// it prints. addBitMap records nothing in printStr.
		mPosPrinter.addTextToCurCache(text);
		
		verifyData vData =GlobalTransData.getInstance().vData;
		vData.printStr = vData.printStr+text;
		
	}
	
	
	/**
	 * 增加图片到打印缓存
	 * @param 
	 * url:BMP图片路径
	 */
	@JavascriptInterface
	public void addBitMap(String url) {
		mPosPrinter.addBmpToCurCache(url);
	}
	
	/**
	 * 打印当前缓存内容
	 * @param 
	 * listener:打印结果回调
	 */
	@JavascriptInterface
	public void beginPrint(OnPrinterListener listener) {
		// Runs on the caller's thread, not on printQueue, so it does not wait for queued jobs.
		// Unlike print, it leaves step printing as it is and does not clear the cache first.
		ServiceManager.getInstence().verifyPrint(GlobalTransData.getInstance().vData.toPString());
		CallBackCount=1;
		printer_callback = listener;
		printerListener.onStart();
		mPosPrinter.setOnEventListener(mPrintEventListener);
		mPosPrinter.print();
	}



	/**
	 * 打印一行字符串
	 * @param text
	 * text:文本字符串                                                          
	 * 
	 */
	
	@JavascriptInterface
	public void printText(String text){
		// Prints directly through the printer.
		mPosPrinter.printText(text);
	}
	@JavascriptInterface
	public void PrintStep(int tag){
		// Passes the value to setPrintCtrlFeed and discards its result; PrintStepI returns it
		// instead.
		mPosPrinter.setPrintCtrlFeed(tag);
	}
	@JavascriptInterface
	public int PrintStepI(int tag){
		 return  mPosPrinter.setPrintCtrlFeed(tag);	
	}
	@JavascriptInterface
	public int PrintStepByBlackTag(int tag1,int tag2){
		return mPosPrinter.setPrintCtrlFeed(tag1, tag2);
	}
	@JavascriptInterface
	public int PrintStepByBlackTagMax(int tag1,int tag2,int tag3){
		return mPosPrinter.setPrintCtrlFeed(tag1, tag2, tag3);
	}

	@JavascriptInterface
	public boolean queryIfHavePaper(){
		    boolean bRet = false;
			PosPrinterInfo printerInfo = new PosPrinterInfo();
			PosPrinter.getPrinterInfo(0, printerInfo);
			if (printerInfo != null)
			{
				if (printerInfo.mHavePaper > 0)
				{
					bRet = true;
				}
			}
			return bRet;
	}

	@JavascriptInterface
	public void refreshCallBack(OnPrinterListener listener){
		// Replaces the listener without starting a job; later events from the running job go to
		// this listener.
		printer_callback = listener;
	}
}
