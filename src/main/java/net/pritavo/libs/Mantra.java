/*
 * Makes a token by encrypting a fixed phrase twice with Blowfish, first under a built-in key and
 * then under an id built from the device serial and ANDROID_ID. dispell undoes both layers in
 * reverse order and checks the phrase. The static id is set by the constructor, so one must be
 * built first.
 */
package net.pritavo.libs;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* un-weavable cipher */
public class Mantra {
	private static final String Tag   = "<< Mantra >>";
	private static final String SPELL = "SPELL_KEY_PLACEHOLDER";
	private static final String MANTRA = "寝耳に水には寝耳に水の言い分があるなんて、そりゃ寝耳に水だ";
	/**
	 * Static, so the most recent constructor's device id is used by every instance.
	 */
	private static String uniqueid_ = null;

	/* constructor */
	public Mantra(Context ct){
		// Used as raw key bytes for the outer layer, so the token only decrypts on a device that
		// gives the same serial and ANDROID_ID.
		uniqueid_ = Build.SERIAL + Settings.Secure.getString(ct.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/* encrypt */
	private byte[] encrypt(String key, byte[] data){
		byte[] ret = null;
		try
		{
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key.getBytes(),"Blowfish"));
			ret = cipher.doFinal(data);
		}
		catch(Exception e)
		{
			// Any failure gives null and is logged only when debug logging is on.
			ErrorReport.d(Tag,e.getLocalizedMessage());
		}
		return ret;
	}
	
	/* decrypt */
	private byte[] decrypt(String key, byte[] enc){
		byte[] ret = null;
		try
		{
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key.getBytes(),"Blowfish"));
			ret = cipher.doFinal(enc);
		}
		catch(Exception e)
		{
			ErrorReport.d(Tag,e.getLocalizedMessage());
		}
		return ret;
	}

    /* spell mantra */
	public byte[] spell(){ return encrypt(uniqueid_,encrypt(SPELL,MANTRA.getBytes())); }
	
	/* dispel mantra */
	public boolean dispell(byte[] enc){
        // If the inner step fails it returns null and the outer step's failure is caught too, so
        // plain is null and the check returns false.
        byte[] plain = decrypt(SPELL,decrypt(uniqueid_,enc));
        if(plain == null) return false;
        String result = new String(plain);
		// The decrypted bytes are decoded with the default charset, as the phrase was encoded in
		// spell, and must match exactly.
		return MANTRA.equals(result);
    }
}
