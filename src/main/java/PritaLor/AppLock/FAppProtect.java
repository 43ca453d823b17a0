/*
 * Gates entry to the Test activity behind a stored activation state. onCreate forwards at once
 * when the permanent flag "su" is set or a timed activation is still within its window; otherwise
 * it builds a screen showing a per-install ID with buttons for entering a code. A code is
 * AES-decrypted with de, then CodeCheckListener compares its hex prefix with (id-1)*key+key, and
 * ActivationListener compares it with a sum of the Wi-Fi MAC bytes plus key. On success the
 * activation time and duration are stored encrypted under "sss" and "ttt", and "auto" is set for
 * the next onCreate to read.
 */
package PritaLor.AppLock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.LogCatBroadcaster;

public class FAppProtect extends Activity {
	/**
	 * Input field read by both code listeners as the encrypted registration code.
	 */
	EditText edit;
	/**
	 * Failed checks relabel this button as a retry prompt; it shares its name with the enter()
	 * method.
	 */
	Button enter;
	TextView tv;
	/**
	 * Stays -1 until onCreate loads or generates it; the expected code is derived from it.
	 */
	int id = -1;
	/**
	 * Holds the char code of '4', which is 52, so for id 100 the expected value is 99*52+52 = 5200
	 * (hex 1450).
	 */
	int key = '4';
	/**
	 * Scratch string: first the encrypted pref values, later the decimal activation timestamp.
	 */
	String temp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);

		// ------------------进入密码保护界面--------------------
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// 从偏好设置中读取存储的激活状态，否则默认为关闭
		boolean enable = prefs.getBoolean("auto", false);
		// Set only when a code without a duration is accepted, granting entry with no time check.
		if (prefs.getBoolean("su", false)) {
			enter();
		} else {
			// "sss" holds the encrypted activation time in milliseconds.
			temp = prefs.getString("sss", "");
			Date dt = new Date();
			long lsmfxb = -1;
			try {
				// If the entry is empty or fails to decrypt, parsing throws and the -1 default
				// stays.
				lsmfxb = Long.parseLong(de(temp));
			} catch (Exception e) {
			}
			if (enable) {
				temp = prefs.getString("ttt", "");

				long expiredTime = -1;
				try {
					expiredTime = Long.parseLong(de(temp));
				} catch (Exception e) {
				}
				// Elapsed time since activation is compared with the stored duration. For example,
				// activated at T with duration 86400000, a launch at T+3600000 gives 3600000 ≤
				// 86400000 and enters. If the duration is unreadable it stays -1, so the test
				// fails and the activation counts as expired.
				if ((dt.getTime() - lsmfxb) <= expiredTime) {
					enter();
					return;
				} else {
					// After the expiry message, the activation is cleared and the code-entry
					// screen is built below.
					dia("注册码已过期!", null);
					prefs.edit().putBoolean("auto", false).commit();
					prefs.edit().putString("sss", "").commit();
					prefs.edit().putString("ttt", "").commit();
				}
			}
			// The ID is persisted so the same one is shown on each launch until an accepted timed
			// code resets it to -1.
			id = prefs.getInt("id", -1);
			if (id == -1) {
				// Yields 0..99999; e.g. a random value of 0.123456789 gives 123456789 % 100000 =
				// 56789.
				id = ((int)(Math.random()*(1e9)%(1e5)));
				prefs.edit().putInt("id", id).commit();
			}
			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
			AssetManager amg = getAssets();// assets文件夹下的图片读取
			InputStream is = null;
			try {
				is = amg.open("background.jpg");
			} catch (IOException e) {
			}
			// The background image is optional; a missing asset only leaves the default
			// background.
			if (is != null) {
				container.setBackgroundDrawable(Drawable.createFromStream(is, ""));
			}

			tv = new TextView(this);
			tv.setTextSize(20);
			tv.setText("信息\n\n");
			tv.append("你的ID:" + id);
			container.addView(tv);

			edit = new EditText(this);
			container.addView(edit);

			Button copyButton = new Button(this);
			copyButton.setText("复制ID");
			copyButton.setOnClickListener(new CopyIdListener());
			container.addView(copyButton);

			enter = new Button(this);
			enter.setText("进入");
			container.addView(enter);
			// Both code listeners receive the Date taken when this screen was built, so that
			// moment, not the click, becomes the stored activation time.
			enter.setOnClickListener(new CodeCheckListener(prefs, dt));

			Button macButton = new Button(this);
			macButton.setText("MAC激活");
			macButton.setOnClickListener(new ActivationListener(prefs, dt));
			container.addView(macButton);

			Button calculatorButton = new Button(this);
			calculatorButton.setText("点击进入计算密码的界面");
			calculatorButton.setOnClickListener(new EnterButtonListener());
			container.addView(calculatorButton);

			setContentView(container);
		}
	}

	/**
	 * Puts the ID on the clipboard and shows it in a toast, so it can be passed on to get a code.
	 */
	class CopyIdListener implements View.OnClickListener {
		private final FAppProtect activity = FAppProtect.this;

		@Override
		public void onClick(View v) {
			ClipboardManager cm = (ClipboardManager) activity
					.getSystemService(CLIPBOARD_SERVICE);
			cm.setText(activity.id + "");
			Toast.makeText(activity, activity.id + "", 2000).show();
		}
	}

	/**
	 * Checks a code whose plaintext is "<hex value>" or "<hex value>z<duration ms>".
	 */
	class CodeCheckListener implements View.OnClickListener {
		private final FAppProtect activity = FAppProtect.this;
		private final SharedPreferences prefs;
		private final Date date;

		CodeCheckListener(SharedPreferences prefs, Date date) {
			this.prefs = prefs;
			this.date = date;
		}

		@Override
		public void onClick(View v) {
			String str = "";
			// 算法：(id-1)*key+key
			int h = 0;
			h = (activity.id - 1) * activity.key + activity.key;
			// de yields null for undecryptable input, in which case the click does nothing.
			str = de(edit.getText().toString());
			if (str != null) {
			String[] arr = str.split("z");
			int i = -1;
			try {
				// Only the part before the first "z" is compared, parsed as hexadecimal.
				i = Integer.parseInt(arr[0], 16);
			} catch (NumberFormatException ex) {
				activity.enter.setText("失败，点击重试!");
				return;
			}
			if (i == h) {
				Toast.makeText(activity, "成功!", 2000).show();
				String s = "软件使用无期限";
				if (arr.length > 1) {
					s = "软件使用期:"
							+ formatDuring(Long.parseLong((arr[1])));
				}
				// Nothing is stored yet; persistence waits until the dialog's button is pressed.
				activity.dia(s, new ExpiryConfirmListener(arr, prefs,
								date));
			} else {
				activity.enter.setText("失败，点击重试!");
			}
			}
		}

		/**
		 * Runs on the confirm button of the success dialog and records the activation.
		 */
		class ExpiryConfirmListener implements DialogInterface.OnClickListener {
			private final CodeCheckListener owner = CodeCheckListener.this;
			private final String[] arr;
			private final SharedPreferences prefs;
			private final Date date;

			ExpiryConfirmListener(String[] arr, SharedPreferences prefs, Date date) {
				this.arr = arr;
				this.prefs = prefs;
				this.date = date;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A timed code stores "auto", the encrypted duration and the encrypted timestamp.
				// It also resets the ID, so a later expiry shows a new ID.
				if (arr.length > 1) {
					prefs.edit().putBoolean("auto", true).commit();
					try {
						prefs.edit().putString("ttt", en(arr[1])).commit();
					} catch (Exception ex) {
					}
					owner.activity.temp = new StringBuffer().append("").append(date.getTime()).toString();
					try {
						prefs.edit().putString("sss", en(owner.activity.temp)).commit();
					} catch (Exception ex2) {
					}
					prefs.edit().putInt("id", -1).commit();

				} else {
					// A code without a duration instead sets the permanent flag checked first in
					// onCreate.
					prefs.edit().putBoolean("su", true).commit();
				}
				owner.activity.enter();
			}
		}

	}

	/**
	 * Opens the Test screen, which holds the code calculator, through enter().
	 */
	class EnterButtonListener implements View.OnClickListener {
		private final FAppProtect activity = FAppProtect.this;

		@Override
		public void onClick(View v) {
			activity.enter();
		}
	}

	/**
	 * Checks a code bound to the Wi-Fi MAC, with plaintext "<hex value>N<duration ms>".
	 */
	class ActivationListener implements View.OnClickListener {
		private final FAppProtect activity = FAppProtect.this;
		private final SharedPreferences prefs;
		private final Date date;

		ActivationListener(SharedPreferences prefs, Date date) {
			this.prefs = prefs;
			this.date = date;
		}

		@Override
		public void onClick(View v) {
			String temp = getLocalMacAddress();
			String[] arr = temp.split(":");
			int k = 0;
			// Sums the MAC's hex bytes: "00:11:22:33:44:55" gives 0+17+34+51+68+85 = 255, plus key
			// 52 = 307 (hex 133).
			for (int i = 0; i < arr.length; i++) {
				k += Integer.parseInt(arr[i], 16);
			}
			k += activity.key;
			activity.log("key:" + k);

			System.out.println("MAC ID=" + k);
			String input = edit.getText().toString();
			activity.log("输入:" + input);
			String output = de(input);
			activity.log("解密后:" + output);
			arr = output.split("N");
			// Exactly one "N" separator is required; anything else is rejected.
			if (arr.length != 2) {
				activity.log("长度错误");
				activity.enter.setText("失败，点击重试!");
				return;
			}
			int i = Integer.parseInt(arr[0], 16);
			if (i == k) {
				Toast.makeText(activity, "成功!", 2000).show();
				activity.dia("软件使用期:" + formatDuring(Long.parseLong((arr[1]))), null);
				// Stores the same state as a timed code, but without resetting the ID and without
				// waiting for the dialog.
				prefs.edit().putBoolean("auto", true).commit();
				try {
					prefs.edit().putString("ttt", en((arr[1]))).commit();
				} catch (Exception ex) {
				}
				activity.temp = new StringBuffer().append("").append(date.getTime()).toString();
				try {
					prefs.edit().putString("sss", en(activity.temp)).commit();
				} catch (Exception ex2) {
				}
				activity.enter();
				// 如果验证成功，激活，写入配置文件中
			} else {
				activity.enter.setText("失败，点击重试!");
			}
		}
	}

	String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/**
	 * Debug logging under the activity's tag.
	 */
	void log(String s) {
		Log.d("FAppProtect", s);
	}

	/**
	 * Shows a message with one confirm button; with a null listener the button only closes the
	 * dialog.
	 */
	void dia(String s, DialogInterface.OnClickListener lis) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("*_*");
		builder.setMessage(s);
		builder.setPositiveButton("确定", lis);
		builder.show();
	}

	/**
	 * Loads Test by name and finishes this activity, so Back does not return to the code screen.
	 */
	void enter() {
		Class<?> cls = null;
		try {
			cls = Class.forName("PritaLor.AppLock.Test");
		} catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
		startActivity(new Intent(FAppProtect.this, cls));
		finish();
	}

	// 加密
	public static String en(String originalString) throws Exception {
		byte[] raw;
		String algorithm = "AES";
		String secret_key = "YOUR_AES_KEY_16B";
		if (secret_key == null) {
			return null;
		}
		// AES here needs a 16-byte key; any other length makes the method return null.
		if (secret_key.length() != 16) {
			return null;
		}
		raw = secret_key.getBytes("ASCII");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithm);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		// The "AES" transformation leaves mode and padding to the provider default, and de relies
		// on the same default. The output is lowercase hex, which hex2byte parses regardless of
		// case.
		originalString = byte2hex(cipher.doFinal(originalString.getBytes()))
				.toLowerCase();
		return originalString;
	}

	// 将byte[]转为16进制字符串
	public static String byte2hex(byte[] b) { // 一个字节的数，
		// 转成16进制字符串
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking maps negative bytes to 0..255, e.g. -1 becomes "ff".
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			// Pads one-digit values so each byte is exactly two characters: 10 becomes "0a".
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase(); // 转成大写
	}

	// 解密
	public static String de(String originalString) {
		// Null input gives null, the same signal callers get for any failure below.
		if(originalString==null){
			return null;
		}
		try {
			byte[] raw;
			String algorithm = "AES";
			String secret_key = "YOUR_AES_KEY_16B";
			if (secret_key == null) {
				return null;
			}
			if (secret_key.length() != 16) {
				return null;
			}
			raw = secret_key.getBytes("ASCII");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// Odd-length input yields null, which makes doFinal throw, so de returns null.
			byte[] encrypted1 = hex2byte(originalString);
			try {
				byte[] original = cipher.doFinal(encrypted1);
				// Decodes with the platform default charset, the same one en uses in getBytes.
				originalString = new String(original);
			} catch (Exception e) {
				System.out.println(e.toString());
				return null;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
		return originalString;
	}

	// 将16进制字符串转为byte[]
	public static byte[] hex2byte(final String str) {
		if (str == null)
			return null;
		int len = str.length();
		// Hex needs two characters per byte, so odd lengths are rejected.
		if (len % 2 == 1)
			return null;
		final byte byteArray[] = new byte[len / 2];
		for (int i = 0; i != len / 2; i++) {
			// Each character pair becomes one byte, e.g. "0aFF" gives {10, -1}.
			byteArray[i] = (byte) java.lang.Integer.parseInt(
					str.substring(2 * i, 2 * i + 2), 16);
		}
		return byteArray;
	}

	/**
	 * Splits milliseconds into days, hours, minutes and seconds, dropping leftover milliseconds;
	 * 90061000 gives 1 day 1 hour 1 minute 1 second.
	 */
	public static String formatDuring(long mss) {
		long days = mss / (1000 * 60 * 60 * 24);
		long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (mss % (1000 * 60)) / 1000;
		return new StringBuffer().append(days).append(" 天 ")
				.append(hours).append(" 小时 ")
				.append(minutes).append(" 分钟 ").append(seconds)
				.append(" 秒 ").toString();
	}
}
