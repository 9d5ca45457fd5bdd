/*
 * Eagerly created singleton. Once init supplies a context, the language comes from that context's
 * configuration; before that it comes from the JVM default locale.
 */
package com.tormerix.language;

import android.content.Context;

import java.util.Locale;

/**
 * Chooses between the Chinese and the English text of a message by the current locale.
 */
public class LanguageUtils {
	private static final LanguageUtils instance = new LanguageUtils();
	private Context context;

	public static LanguageUtils getInstanse() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	private Locale locale() {
		if (context != null) {
			return context.getResources().getConfiguration().locale;
		}
		return Locale.getDefault();
	}

	public String getLanguageString(String chinese, String english) {
		Locale locale = locale();
		// Only the language code zh selects Chinese, so zh_CN and zh_TW both do; any other locale,
		// or none, gets English.
		return locale != null && "zh".equals(locale.getLanguage()) ? chinese : english;
	}
}
