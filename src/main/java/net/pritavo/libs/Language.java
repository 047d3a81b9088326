package net.pritavo.libs;

import java.util.Locale;

public class Language {
	/* private members */
	private static String lang_[] = null;

	/* constructor */
	public Language(String[] lang){
		lang_ = lang;
	}

	/* get best matched language code */
	public static String code(){
		// local language code is ISO 639-1 (Chinese gets a region suffix)
		Locale   locale = Locale.getDefault();
		String  loc_str = locale.getLanguage(); // 2 codes

		if(loc_str.equals("zh")){
			String cnt_str = locale.getISO3Country(); // 3 codes
			if(cnt_str.equals("CHN"))      loc_str += "-rCN";
			else if(cnt_str.equals("TWN")) loc_str += "-rTW";
		}

		for(String l : lang_){
			if(loc_str.equals(l)){ return l; }
		}

		return lang_[0];
	}
}
