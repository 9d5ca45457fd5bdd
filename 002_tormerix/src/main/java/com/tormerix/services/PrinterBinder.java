/*
 * Turns a JSON print request into content for a PosPrinter cache and reports the outcome through
 * an OnPrinterListener. print and printNoFeed take the ServiceLock, switch off key-stroke step
 * mode, parse the "spos" array into AIDLPrintModel tasks and pass each to PrintModel, which sets
 * font, effect and alignment and appends text or a bitmap path to the cache. print also appends
 * trailing newlines sized by printBottomFeedLine. Results arrive later in mPrintEventListener,
 * which reports to the listener, releases the lock and turns step mode back on. The bitmap index
 * and CallBackCount are shared fields that carry one job's state and are reset by each print call.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.ConstParam;
import com.tormerix.log.LogUtil;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.SaveBitmap;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterBinder{
	private static String TAG = "AIDLPrinterService";
	public static final int PRINTER_ERROR_NO_PAPER = -40002;						//打印机没纸
	public static final int PRINTER_ERROR_OVER_HEAT = -40003;						//打印机过热
	public static final int PRINTER_ERROR_OTHER = -40005;							//其他错误

	private static int ScreenSize = 348;
	private OnPrinterListener printer_callback = null;
	private static String bmp_url = ConstParam.BILL_Path + "sign/sign" + "/bmp.bmp";
	//动态生成的图片数据
	private static String jpg_url = ConstParam.BILL_Path + "sign/sign" + "/jpg.bmp";

	/**
	 * Position in the caller's Bitmap array; each image entry consumes the next bitmap, and the
	 * index is reset to 0 once a job's entries are built.
	 */
	private int index = 0;
	/**
	 * Extra blank lines set by printBottomFeedLine and added after three fixed ones by print only;
	 * it keeps its value across jobs until set again.
	 */
	private int feedlineNum = 0;
	private JSONObject Jpaser = null;
	private String feedline = "";

	private PosPrinter mPosPrinter = null;
	private Context mContext = null;
	/**
	 * Gates onError so only one error is reported per job: set to 1 by each print call and
	 * decremented after a report, so a second onError in the same job is ignored.
	 */
	private int CallBackCount =1;
	/**
	 * mPosPrinter is always null at this point, so the printer is opened on every construction;
	 * only printer 0's info is read, and only for logging.
	 */
	public PrinterBinder(Context c){
		mContext = c;
		if(mPosPrinter == null) {
			mPosPrinter = PosPrinter.open();
			int printerNum = PosPrinter.getNumberOfPrinters();
			PosPrinterInfo info = null;
			if (printerNum > 0) {
				info = new PosPrinterInfo();
				PosPrinter.getPrinterInfo(0, info);
				if (info != null && info.mPixelX != 1048575) {
					LogUtil.i(getClass(), "获取打印机X轴像素点长度为" + info.mPixelX);
				}
			}
		}
	}
	/**
	 * 打印
	 */
	public void print(String json, Bitmap[] bitmap, OnPrinterListener listener) throws Exception {
		// When the lock is already held the call returns without touching the listener, so the
		// caller gets neither onStart nor onError.
		if (!ServiceLock.getService()) {
            return ;
        }
		CallBackCount = 1;
		// Step mode stays off while the job runs; every path that frees the lock turns it back on.
		setPrintStepEnable(false);
		printer_callback = listener;
		try {
			Jpaser = new JSONObject(json);
			LogUtil.i(getClass(), "-------获取打印单元数据------");

			// A missing "spos" key or a malformed entry throws JSONException, which the catch
			// below handles by clearing tasks, freeing the lock, restoring step mode and reporting
			// PRINTER_ERROR_OTHER.
			JSONArray array = Jpaser.getJSONArray("spos");
			for(int i = 0; i < array.length(); i++){
				LogUtil.i(getClass(), "获取第" + (i+1) + "JSON数据");
					AIDLPrintModel myModel = new AIDLPrintModel(array.getJSONObject(i));
					AIDLPrintTaskManager.addTask(myModel);
			}

			LogUtil.i(getClass(), "-------开始打印数据------");
			// The cache is cleared before building so nothing from an earlier job is printed, and
			// the listener is set before print() so its events reach mPrintEventListener.
			mPosPrinter.cleanCache();
			mPosPrinter.setOnEventListener(mPrintEventListener);
			for(int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++){
				LogUtil.i(getClass(), "组织第" + (i+1) + "条打印数据");
				PrintModel(AIDLPrintTaskManager.getTask(i),bitmap);
			}
			AIDLPrintTaskManager.clearTask();
			index = 0;

			LogUtil.i(getClass(), "-------onStart()------");
			// onStart fires once the cache is built but before print() is issued.
			printer_callback.onStart();

			LogUtil.i(getClass(), "-------组织feedline------");
			// Three fixed newlines plus feedlineNum more; for example feedlineNum 2 gives five
			// newlines.
			feedline = "\n\n\n";
			for(int n = 0 ;n < feedlineNum;n++){
				feedline += "\n";
			}

			mPosPrinter.addTextToCurCache(feedline);

			LogUtil.i(getClass(), "-------Print()------");
			// print() only starts the job; completion or failure comes back through
			// mPrintEventListener.
			mPosPrinter.print();

		} catch (JSONException e) {
			// Only JSON errors are handled here; any other exception propagates to the caller
			// through throws Exception.
			e.printStackTrace();
			AIDLPrintTaskManager.clearTask();
			ServiceLock.freeService();
			setPrintStepEnable(true);
			printer_callback.onError(PRINTER_ERROR_OTHER, "其他错误");
		}
	}

	/**
	 * Same flow as print except that no trailing newlines are added, so feedlineNum has no effect
	 * here.
	 */
	public void printNoFeed(String json, Bitmap[] bitmap, OnPrinterListener listener) throws Exception {
		if (!ServiceLock.getService()) {
			return ;
		}
		CallBackCount = 1;
		setPrintStepEnable(false);
		printer_callback = listener;
		try {
			Jpaser = new JSONObject(json);
			LogUtil.i(getClass(), "-------获取打印单元数据------");

			JSONArray array = Jpaser.getJSONArray("spos");
			for(int i = 0; i < array.length(); i++){
				LogUtil.i(getClass(), "获取第" + (i+1) + "JSON数据");
				AIDLPrintModel myModel = new AIDLPrintModel(array.getJSONObject(i));
				AIDLPrintTaskManager.addTask(myModel);
			}

			LogUtil.i(getClass(), "-------开始打印数据------");
			mPosPrinter.cleanCache();
			mPosPrinter.setOnEventListener(mPrintEventListener);
			for(int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++){
				LogUtil.i(getClass(), "组织第" + (i+1) + "条打印数据");
				PrintModel(AIDLPrintTaskManager.getTask(i),bitmap);
			}
			AIDLPrintTaskManager.clearTask();
			index = 0;

			LogUtil.i(getClass(), "-------onStart()------");
			printer_callback.onStart();

			LogUtil.i(getClass(), "-------Print()------");
			mPosPrinter.print();

		} catch (JSONException e) {
			e.printStackTrace();
			AIDLPrintTaskManager.clearTask();
			ServiceLock.freeService();
			setPrintStepEnable(true);
			printer_callback.onError(PRINTER_ERROR_OTHER, "其他错误");
		}
	}

	/**
	 * Only stores the count; it takes effect on later print calls, not on printNoFeed.
	 */
	public void printBottomFeedLine( int line) throws Exception {
		feedlineNum = line;
		return;
	}

	/**
	 * 打印结果回调
	 */
	PosPrinter.EventListener mPrintEventListener = new PosPrinter.EventListener(){

		@Override
		public void onCursorChanged(PosPrinter printer, int lastCursor, int before_AddCursor, int lastStringCode, int before_AddStringCode) {
		}

		// Maps status 1 to overheat, 2 to no paper and anything else to PRINTER_ERROR_OTHER, then
		// frees the lock and restores step mode.
		@Override
		public void onError(PosPrinter printer, final int status, int extra) {

			LogUtil.i(this.getClass(),"打印onError返回 status = " + status +  " extra = " + extra);

			if(CallBackCount >0) {
				switch (status) {
					case 1: {
						printer_callback.onError(PRINTER_ERROR_OVER_HEAT, "打印机过热");
					}
					break;
					case 2: {
						printer_callback.onError(PRINTER_ERROR_NO_PAPER, "打印机缺纸");
					}
					break;
					default: {
						printer_callback.onError(PRINTER_ERROR_OTHER, "其他错误");
					}
				}
				LogUtil.i(this.getClass(), "finishBroadcast---");
				LogUtil.i(this.getClass(), "unregister");
				ServiceLock.freeService();
				setPrintStepEnable(true);
				CallBackCount --;
			}
		}

		@Override
		public void onInfo(PosPrinter printer, int what, int extra) {
			// The state is read back from the printer instead of being taken from what or extra;
			// unlike onError this handler leaves CallBackCount unchanged.
			PosPrintStateInfo statInfo = new PosPrintStateInfo();
			mPosPrinter.getPrintStateInfo(statInfo);
			int status = statInfo.mState;
			LogUtil.i(this.getClass(),"打印onInfo返回 status = " + status + " what = " + what + " extra = " + extra);

			if(CallBackCount >0) {
				// States 1 (finished) and 4 to 6 (errors) end the job: each releases the service lock
				// and restores step mode.
				switch (status) {
					case 1: {
						printer_callback.onFinish();
						ServiceLock.freeService();
						setPrintStepEnable(true);
					}
					break;
					case 4: {
						printer_callback.onError(PRINTER_ERROR_NO_PAPER, "打印机缺纸");
						ServiceLock.freeService();
						setPrintStepEnable(true);
					}
					break;
					case 5: {
						printer_callback.onError(PRINTER_ERROR_OVER_HEAT, "打印机过热");
						ServiceLock.freeService();
						setPrintStepEnable(true);
					}
					break;
					case 6: {
						printer_callback.onError(PRINTER_ERROR_OTHER, "其他错误");
						ServiceLock.freeService();
						setPrintStepEnable(true);
					}
					break;
					default: {
					}
				}
			}
		}
	};

	/**
	 * 根据json数据重新组织单元数据
	 */
	public void PrintModel(AIDLPrintModel model, Bitmap[] bitmap){
		// Content type 1 is text, 2 a caller bitmap, 3 and 4 a bitmap file path taken from the
		// model's content; any other type adds nothing.
		PosPrinter.Parameters printParams = mPosPrinter.getParameters();
		PosPrintStateInfo sta = new PosPrintStateInfo();
		switch (model.getContentType()) {
			case 1: {//打印文字
				LogUtil.i(getClass(), "-------增加文本打印数据------");
				LogUtil.i(getClass(), "-------设置字体大小:" + model.getSize());
				printParams.setFontSize(model.getSize());

				LogUtil.i(getClass(), "-------增加文本打印数据1------");
				LogUtil.i(getClass(), "加粗 = " + model.getBold());
				LogUtil.i(getClass(), "斜体 = " + model.getItalic());

				// The four branches cover every bold and italic combination: 0 normal, 1 bold, 2
				// italic, 3 both.
				if(model.getBold()&&model.getItalic()) {
					LogUtil.i(getClass(), "加粗斜体 ");
					printParams.setFontEffet(3);
				}else if(model.getBold()&&!model.getItalic()){
					LogUtil.i(getClass(), "加粗");
					printParams.setFontEffet(1);
				}else if(model.getItalic()&&!model.getBold()){
					LogUtil.i(getClass(), "斜体");
					printParams.setFontEffet(2);
				}else if(!model.getItalic()&&!model.getBold()){
					LogUtil.i(getClass(), "正常");
					printParams.setFontEffet(0);
				}

				// Positions 5, 6 and 7 map to align 0, 1 and 2; for text any other position falls
				// back to align 0.
				switch (model.getPosition()) {
					case 5:
						printParams.setPrintAlign(0);
						mPosPrinter.setParameters(printParams);
						mPosPrinter.addTextToCurCache(model.getContent());
						LogUtil.i(this.getClass(), "left");
						break;
					case 6:
						printParams.setPrintAlign(1);
						mPosPrinter.setParameters(printParams);
						mPosPrinter.addTextToCurCache(model.getContent());
						LogUtil.i(this.getClass(), "center");
						break;
					case 7:
						printParams.setPrintAlign(2);
						mPosPrinter.setParameters(printParams);
						mPosPrinter.addTextToCurCache(model.getContent());
						LogUtil.i(this.getClass(), "right");
						break;
					default:
						printParams.setPrintAlign(0);
						mPosPrinter.setParameters(printParams);
						mPosPrinter.addTextToCurCache(model.getContent());
						LogUtil.i(this.getClass(), "left");
						break;
				}
				break;
			}
			case 2: {//打印图片
				LogUtil.i(this.getClass(), "-------增加JPG图片数据------");
				// When bitmaps are missing or used up the image entry is skipped and index does
				// not advance.
				if (bitmap != null && index < bitmap.length && bitmap[index] != null) {
					// index is incremented before the file is named, so the first bitmap is saved
					// as jpg1.bmp, the second as jpg2.bmp.
					Bitmap fixedBitmap = getFixedBitmap(bitmap[index++]);
					int width = fixedBitmap.getWidth();
					SaveBitmap save = new SaveBitmap();
					save.saveBmp(fixedBitmap, "jpg" + index + ".bmp");
					jpg_url = ConstParam.BILL_Path + "jpg" + index + ".bmp";
					LogUtil.i(this.getClass(), "路径:" + jpg_url + " 宽度为:" + width);
					//宽度需为8的倍数
					if(width % 8 == 0){
						// Unlike text, an image whose position is not 5, 6 or 7 is not added at
						// all.
						switch (model.getPosition()) {
							case 5:
								printParams.setPrintAlign(0);
								mPosPrinter.setParameters(printParams);
								mPosPrinter.addBmpToCurCache(jpg_url);
								break;
							case 6:
								printParams.setPrintAlign(1);
								mPosPrinter.setParameters(printParams);
								mPosPrinter.addBmpToCurCache(jpg_url);
								break;
							case 7:
								printParams.setPrintAlign(2);
								mPosPrinter.setParameters(printParams);
								mPosPrinter.addBmpToCurCache(jpg_url);
								break;
							default:
								break;
						}
					}
				}

				break;
			}
			case 3: {//打印一维条形码
				LogUtil.i(this.getClass(), "-------增加一维码图片数据------");
				LogUtil.i(this.getClass(), "路径:" + model.getContent() + " 宽度为:" + model.getSize());
				// The model's size is used as the width; an entry is dropped when it is not a
				// multiple of 8, e.g. 300 (remainder 4) is skipped while 304 is added, or when the
				// position is outside 5 to 7.
				int width = model.getSize();
				//宽度需为8的倍数
				if(width % 8 == 0){
					switch (model.getPosition()) {
						case 5:
							printParams.setPrintAlign(0);
							mPosPrinter.setParameters(printParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 6:
							printParams.setPrintAlign(1);
							mPosPrinter.setParameters(printParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 7:
							printParams.setPrintAlign(2);
							mPosPrinter.setParameters(printParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						default:
							break;
					}
				}
				break;
			}
			case 4: {//打印二维码
				LogUtil.i(this.getClass(), "-------增加二维码图片数据------");
				LogUtil.i(this.getClass(), "路径:" + model.getContent() + " 宽度为:" + model.getSize());
				// Same rules as the one-dimensional barcode: content is a bitmap path, size must
				// be a multiple of 8 and position must be 5, 6 or 7.
				int width = model.getSize();
				//宽度需为8的倍数
				if(width % 8 == 0){
					switch (model.getPosition()) {
						case 5:
							printParams.setPrintAlign(0);
							mPosPrinter.setParameters(printParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 6:
							printParams.setPrintAlign(1);
							mPosPrinter.setParameters(printParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 7:
							printParams.setPrintAlign(2);
							mPosPrinter.setParameters(printParams);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						default:
							break;
					}
				}
				break;
			}
			default:
				break;
		}
		LogUtil.i(getClass(), "添加数据成功");
	}

	/**
	 * 处理图片的宽高
	 */
	public Bitmap getFixedBitmap(Bitmap bm){
		LogUtil.i(this.getClass(), "getFixedBitmap");
		int width = bm.getWidth();
		int height = bm.getHeight();
		LogUtil.i(this.getClass(), "原来width = " + width + " 原来height = " + height);
		
		int fix = 0;
		if(width > 320){
			// Integer division truncates the scaled height: 500x333 becomes 320x213 because
			// 333*320/500 is 213.12.
			height = height * 320 / width;
			width = 320;
		}
		
		if(width % 8 != 0){
			// The remainder is subtracted, so the width is rounded down to a multiple of 8, never
			// up.
			fix = width%8;
		}
		LogUtil.i(this.getClass(), "fix = " + fix);
		// Width is capped at 320, the height scaled with it, and then cut down to a multiple of 8.
		// For example, 640x200 becomes 320x100 and 250 becomes 248 (fix = 2).
		return Bitmap.createScaledBitmap(bm, width-fix, height, true);
	}
	
	/**
	 * isBusy treats states 0 and 1 as idle and anything else as busy, storing the state so
	 * getErrorCode and getErrorMsg describe the last isBusy call.
	 */
	private class PrintStatus{
		private PosPrintStateInfo statInfo = null;
		private int mStatus = 0;


		public boolean isBusy() {
			statInfo = new PosPrintStateInfo();
			mPosPrinter.getPrintStateInfo(statInfo);
			mStatus = statInfo.mState;
			if (mStatus == 1 || 
					mStatus == 0) {
				return false;
			}
			LogUtil.i(this.getClass(), "打印机正忙! mStatus = " + mStatus + " details = " + getPrinterErrorDetail(mStatus));
			return true;
		}
		
		public int getErrorCode() {
			return mStatus;
		}
		
		public String getErrorMsg() {
			return getPrinterErrorDetail(mStatus);
		}
		
		public String getPrinterErrorDetail(int errorcode) {
			switch (errorcode) {

				case 2: {
					return "正在排版";
				}
				case 3: {
					return "正在打印";
				}
				case 4: {
					return "打印机缺纸";
				}
				case 5: {
					return "打印机过热";
				}
				default: {
					return "未知错误";
				}
			}
		}
	}

	public void PrintStep(int step) throws Exception {
		// Feeding paper goes through a system broadcast rather than the PosPrinter object, with
		// the line count in the "empty_line_cnt" extra.
		Intent intent = new Intent("com.pos.action.PRINTER_PRINT_EMPTY_LINES");
		intent.putExtra("empty_line_cnt", step);
		mContext.sendBroadcast(intent);
	}
	public void setPrintGray( int gray) throws Exception {
		PosPrinter.Parameters printParams = mPosPrinter.getParameters();
		printParams.setPrintGray(gray);
		mPosPrinter.setParameters(printParams);
	}

	public void setPrintFont( String pathName) throws Exception {
		PosPrinter.Parameters printParams = mPosPrinter.getParameters();
		// The name is resolved under /system/fonts/.
		printParams.setFontName("/system/fonts/" + pathName);
		mPosPrinter.setParameters(printParams);
	}

	public void setPrintFontByAsserts( String pathName) throws Exception {
		// The asset font is copied out first so the file exists on storage before the printer is
		// pointed at it.
		FileOperate.copyFileToSD(mContext,pathName,ConstParam.SD_Path+"fonts/",pathName);
		PosPrinter.Parameters printParams = mPosPrinter.getParameters();
		printParams.setFontName(ConstParam.ASSERT_FONTS_Path+pathName);

		mPosPrinter.setParameters(printParams);
	}
	public void setLineSpace( int lineSpace) throws Exception {
		PosPrinter.Parameters printParams = mPosPrinter.getParameters();
		printParams.setLineSpace(lineSpace);
		mPosPrinter.setParameters(printParams);
	}
	/**
	 * Replaces the printer's whole parameter set, including step mode and any font settings made
	 * by the methods above.
	 */
	public void setParameters(PosPrinter.Parameters printParams) throws Exception {
		mPosPrinter.setParameters(printParams);
	}
	public PosPrinter.Parameters getParameters() throws Exception {
		return mPosPrinter.getParameters();
	}
	/**
	 * 设置打印单步模式开关
	 */
	private void setPrintStepEnable(boolean enable ) {
		PosPrinter.Parameters printParams = mPosPrinter.getParameters();

		if (enable) {
			printParams.setPrintStepByKeyStroke(1);
		} else {
			printParams.setPrintStepByKeyStroke(0);
		}
		mPosPrinter.setParameters(printParams);
	}

}
