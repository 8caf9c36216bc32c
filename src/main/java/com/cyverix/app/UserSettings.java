package com.cyverix.app;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// The user's settings, kept in the user's java.util.prefs node of this package. Preferences are
// thread-safe; a Cipher is made for each call.
public final class UserSettings {
	private static final Preferences s_prefs = Preferences.userNodeForPackage(UserSettings.class);
	private static final SecretKeySpec s_key = new SecretKeySpec("CyveRix-EasyEdit".getBytes(StandardCharsets.UTF_8), "AES");

	private UserSettings() {
	}

	public static String getString(String key, String def) {
		return s_prefs.get(key, def);
	}

	// A null value removes the key.
	public static void putString(String key, String value) {
		if (value == null) {
			s_prefs.remove(key);
		} else {
			s_prefs.put(key, value);
		}
	}

	public static boolean getBoolean(String key, boolean def) {
		return s_prefs.getBoolean(key, def);
	}

	public static void putBoolean(String key, boolean value) {
		s_prefs.putBoolean(key, value);
	}

	// A new list (the caller may change it), or def when there is none. The list is kept in a child
	// node of that name, one key for each index.
	public static List<String> getStringList(String key, List<String> def) {
		try {
			if (!s_prefs.nodeExists(key)) {
				return def;
			}
			Preferences node = s_prefs.node(key);
			List<String> list = new ArrayList<String>();
			for (int i = 0; node.get(Integer.toString(i), null) != null; i++) {
				list.add(node.get(Integer.toString(i), null));
			}
			return list;
		} catch (BackingStoreException e) {
			return def;
		}
	}

	public static void putStringList(String key, List<String> value) {
		try {
			Preferences node = s_prefs.node(key);
			node.clear();
			for (int i = 0; i < value.size(); i++) {
				node.put(Integer.toString(i), value.get(i));
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	// Kept as "x,y,width,height".
	public static Rectangle getRectangle(String key, Rectangle def) {
		String value = s_prefs.get(key, null);
		if (value == null) {
			return def;
		}
		try {
			String[] part = value.split(",");
			return new Rectangle(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]), Integer.parseInt(part[3]));
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static void putRectangle(String key, Rectangle r) {
		s_prefs.put(key, r.x + "," + r.y + "," + r.width + "," + r.height);
	}

	// A null value removes the key.
	public static void putEncryptedString(String key, String plain) {
		putString(key, encryptString(plain));
	}

	// The decrypted value, or def when there is none or it does not decrypt.
	public static String getDecryptedString(String key, String def) {
		String value = s_prefs.get(key, null);
		if (value == null) {
			return def;
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return def;
		}
	}

	// Printable and reversible (getDecryptedString); null gives null.
	public static String encryptString(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getUsername() {
		return getDecryptedString(Main.USERNAME_KEY, "");
	}

	public static String getPassword() {
		return getDecryptedString(Main.PASSWORD_KEY, "");
	}

	// Signed in: a user name and a password (signing out removes only the password).
	public static boolean isLoggedIn() {
		return getUsername().length() > 0 && getPassword().length() > 0;
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, s_key);
		return cipher;
	}
}
