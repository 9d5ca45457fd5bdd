package com.tormerix.define;

/** 字库文件常量类 */
public class FontsType {
	/** AndroidClock字库,时钟显示 */
	public final static String AndroidClock = "AndroidClock.ttf";
	/** AndroidClock_Highlight字库,时钟显示 */
	public final static String AndroidClock_Highlight = "AndroidClock_Highlight.ttf";
	/** AndroidClock_Solid字库,时钟显示 */
	public final static String AndroidClock_Solid = "AndroidClock_Solid.ttf";
	/** AndroidEmoji字库,表情字库 */
	public final static String AndroidEmoji = "AndroidEmoji.ttf";
	/** Clockopia数字显示字体 */
	public final static String Clockopia = "Clockopia.ttf";
	/** DroidNaskh_Regular阿拉伯语 */
	public final static String DroidNaskh_Regular = "DroidNaskh-Regular.ttf";
	/** DroidNaskhUI_Regular阿拉伯语 */
	public final static String DroidNaskhUI_Regular = "DroidNaskhUI-Regular.ttf";
	/** DroidSansArmenian亚美尼亚语 */
	public final static String DroidSansArmenian = "DroidSansArmenian.ttf";
	/** DroidSansEthiopic_Regular Ethiopian字符 */
	public final static String DroidSansEthiopic_Regular = "DroidSansEthiopic-Regular.ttf";
	/** DroidSansFallback中文繁体，罗马等 */
	public final static String DroidSansFallback = "DroidSansFallback.ttf";
	/** DroidSansGeorgian乔治亚语 */
	public final static String DroidSansGeorgian = "DroidSansGeorgian.ttf";
	/** DroidSansHebrew_Bold希伯来 */
	public final static String DroidSansHebrew_Bold = "DroidSansHebrew-Bold.ttf";
	/** DroidSansHebrew_Regular希伯来 */
	public final static String DroidSansHebrew_Regular = "DroidSansHebrew-Regular.ttf";
	/** DroidSansMono等宽字体 */
	public final static String DroidSansMono = "DroidSansMono.ttf";
	/** DroidSerif_Bold字体 */
	public final static String DroidSerif_Bold = "DroidSerif-Bold.ttf";
	/** DroidSerif_BoldItalic字体 */
	public final static String DroidSerif_BoldItalic = "DroidSerif-BoldItalic.ttf";
	/** DroidSerif_Italic字体 */
	public final static String DroidSerif_Italic = "DroidSerif-Italic.ttf";
	/** DroidSerif_Regular字体 */
	public final static String DroidSerif_Regular = "DroidSerif-Regular.ttf";
	/** MTLmr3m字体 */
	public final static String MTLmr3m = "MTLmr3m.ttf";
	/** NanumGothic字体 */
	public final static String NanumGothic = "NanumGothic.ttf";
	/** NotoColorEmoji字体 */
	public final static String NotoColorEmoji = "NotoColorEmoji.ttf";
	/** NotoSansBengali_Bold孟加拉语 */
	public final static String NotoSansBengali_Bold = "NotoSansBengali-Bold.ttf";
	/** NotoSansBengali_Regular孟加拉语 */
	public final static String NotoSansBengali_Regular = "NotoSansBengali-Regular.ttf";
	/** NotoSansBengaliUI_Bold孟加拉语 */
	public final static String NotoSansBengaliUI_Bold = "NotoSansBengaliUI-Bold.ttf";
	/** NotoSansBengaliUI_Regular孟加拉语 */
	public final static String NotoSansBengaliUI_Regular = "NotoSansBengaliUI-Regular.ttf";
	/** NotoSansDevanagari_Bold印地语 */
	public final static String NotoSansDevanagari_Bold = "NotoSansDevanagari-Bold.ttf";
	/** NotoSansDevanagari_Regular印地语 */
	public final static String NotoSansDevanagari_Regular = "NotoSansDevanagari-Regular.ttf";
	/** NotoSansDevanagariUI_Bold印地语 */
	public final static String NotoSansDevanagariUI_Bold = "NotoSansDevanagariUI-Bold.ttf";
	/** NotoSansDevanagariUI_Regular印地语 */
	public final static String NotoSansDevanagariUI_Regular = "NotoSansDevanagariUI-Regular.ttf";
	/** NotoSansKannada_Bold卡纳达语 */
	public final static String NotoSansKannada_Bold = "NotoSansKannada-Bold.ttf";
	/** NotoSansKannada_Regular卡纳达语 */
	public final static String NotoSansKannada_Regular = "NotoSansKannada-Regular.ttf";
	/** NotoSansKannadaUI_Bold卡纳达语 */
	public final static String NotoSansKannadaUI_Bold = "NotoSansKannadaUI-Bold.ttf";
	/** NotoSansKannadaUI_Regular卡纳达语 */
	public final static String NotoSansKannadaUI_Regular = "NotoSansKannadaUI-Regular.ttf";
	/** NotoSansKhmer_Bold高棉语 */
	public final static String NotoSansKhmer_Bold = "NotoSansKhmer-Bold.ttf";
	/** NotoSansKhmer_Regular高棉语 */
	public final static String NotoSansKhmer_Regular = "NotoSansKhmer-Regular.ttf";
	/** NotoSansKhmerUI_Bold高棉语 */
	public final static String NotoSansKhmerUI_Bold = "NotoSansKhmerUI-Bold.ttf";
	/** NotoSansKhmerUI_Regular高棉语 */
	public final static String NotoSansKhmerUI_Regular = "NotoSansKhmerUI-Regular.ttf";
	/** NotoSansLao_Bold老挝语 */
	public final static String NotoSansLao_Bold = "NotoSansLao-Bold.ttf";
	/** NotoSansLao_Regular老挝语 */
	public final static String NotoSansLao_Regular = "NotoSansLao-Regular.ttf";
	/** NotoSansLaoUI_Bold老挝语 */
	public final static String NotoSansLaoUI_Bold = "NotoSansLaoUI-Bold.ttf";
	/** NotoSansLaoUI_Regular老挝语 */
	public final static String NotoSansLaoUI_Regular = "NotoSansLaoUI-Regular.ttf";
	/** NotoSansMalayalam_Bold马拉雅拉姆语 */
	public final static String NotoSansMalayalam_Bold = "NotoSansMalayalam-Bold.ttf";
	/** NotoSansMalayalam_Regular马拉雅拉姆语 */
	public final static String NotoSansMalayalam_Regular = "NotoSansMalayalam-Regular.ttf";
	/** NotoSansMalayalamUI_Bold马拉雅拉姆语 */
	public final static String NotoSansMalayalamUI_Bold = "NotoSansMalayalamUI-Bold.ttf";
	/** NotoSansMalayalamUI_Regular马拉雅拉姆语 */
	public final static String NotoSansMalayalamUI_Regular = "NotoSansMalayalamUI-Regular.ttf";
	/** NotoSansSymbols_Regular字体 */
	public final static String NotoSansSymbols_Regular = "NotoSansSymbols-Regular.ttf";
	/** NotoSansTamil_Bold泰米尔语 */
	public final static String NotoSansTamil_Bold = "NotoSansTamil-Bold.ttf";
	/** NotoSansTamil_Regular泰米尔语 */
	public final static String NotoSansTamil_Regular = "NotoSansTamil-Regular.ttf";
	/** NotoSansTamilUI_Bold泰米尔语 */
	public final static String NotoSansTamilUI_Bold = "NotoSansTamilUI-Bold.ttf";
	/** NotoSansTamilUI_Regular泰米尔语 */
	public final static String NotoSansTamilUI_Regular = "NotoSansTamilUI-Regular.ttf";
	/** NotoSansTelugu_Bold泰卢固文 */
	public final static String NotoSansTelugu_Bold = "NotoSansTelugu-Bold.ttf";
	/** NotoSansTelugu_Regular泰卢固文 */
	public final static String NotoSansTelugu_Regular = "NotoSansTelugu-Regular.ttf";
	/** NotoSansTeluguUI_Bold泰卢固文 */
	public final static String NotoSansTeluguUI_Bold = "NotoSansTeluguUI-Bold.ttf";
	/** NotoSansTeluguUI_Regular泰卢固文 */
	public final static String NotoSansTeluguUI_Regular = "NotoSansTeluguUI-Regular.ttf";
	/** NotoSansThai_Bold泰文 */
	public final static String NotoSansThai_Bold = "NotoSansThai-Bold.ttf";
	/** NotoSansThai_Regular泰文 */
	public final static String NotoSansThai_Regular = "NotoSansThai-Regular.ttf";
	/** NotoSansThaiUI_Bold泰文 */
	public final static String NotoSansThaiUI_Bold = "NotoSansThaiUI-Bold.ttf";
	/** NotoSansThaiUI_Regular泰文 */
	public final static String NotoSansThaiUI_Regular = "NotoSansThaiUI-Regular.ttf";
	/** Padauk_book缅甸文字体 */
	public final static String Padauk_book = "Padauk-book.ttf";
	/** Padauk_bookbold缅甸文字体 */
	public final static String Padauk_bookbold = "Padauk-bookbold.ttf";
	/** Roboto_Bold正常体字体 */
	public final static String Roboto_Bold = "Roboto-Bold.ttf";
	/** Roboto_BoldItalic正常体字体 */
	public final static String Roboto_BoldItalic = "Roboto-BoldItalic.ttf";
	/** RobotoCondensed_Bold压缩体 字体 */
	public final static String RobotoCondensed_Bold = "RobotoCondensed-Bold.ttf";
	/** RobotoCondensed_BoldItalic压缩体 字体 */
	public final static String RobotoCondensed_BoldItalic = "RobotoCondensed-BoldItalic.ttf";
	/** RobotoCondensed_Italic压缩体 字体 */
	public final static String RobotoCondensed_Italic = "RobotoCondensed-Italic.ttf";
	/** RobotoCondensed_Regular压缩体 字体 */
	public final static String RobotoCondensed_Regular = "RobotoCondensed-Regular.ttf";
	/** Roboto_Italic正常体字体 */
	public final static String Roboto_Italic = "Roboto-Italic.ttf";
	/** Roboto_Light正常体字体 */
	public final static String Roboto_Light = "Roboto-Light.ttf";
	/** Roboto_LightItalic正常体字体 */
	public final static String Roboto_LightItalic = "Roboto-LightItalic.ttf";
	/** Roboto_Regular正常体字体 */
	public final static String Roboto_Regular = "Roboto-Regular.ttf";
	/** Roboto_Thin正常体字体 */
	public final static String Roboto_Thin = "Roboto-Thin.ttf";
	/** Roboto_ThinItalic正常体字体 */
	public final static String Roboto_ThinItalic = "Roboto-ThinItalic.ttf";
	/** 中文字库 */
	public final static String simsun = "simsun.ttc";
}
