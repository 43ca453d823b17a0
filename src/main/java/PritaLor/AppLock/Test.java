/*
 * Builds registration codes in the format CodeCheckListener accepts. cacu reads an ID and an
 * additive value, forms the hex of (id-1)*key+key, and, if the box is checked, appends "z" and a
 * duration in milliseconds. It encrypts the result with the same AES routine and writes it into
 * the ID field. A watcher keeps a readable day/hour/minute/second rendering of the duration field
 * up to date.
 */
package PritaLor.AppLock;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.LogCatBroadcaster;

public class Test extends Activity {
	EditText mac;
	EditText add;
	EditText time;
	TextView tv;
	CheckBox needTime;
	/**
	 * Additive value read from the form on each calculation; FAppProtect checks with 52.
	 */
	int key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		mac = findViewById(R.id.mac);
		add = findViewById(R.id.add);
		time = findViewById(R.id.time);
		tv = findViewById(R.id.timetext);
		needTime = findViewById(R.id.needtime);
		// Shows the formatted form of the duration field's initial content.
		tv.setText(formatDuring(Long.parseLong(time.getText().toString())));
		time.addTextChangedListener(new DurationWatcher());
	}

	/**
	 * Reformats the duration label on every edit of the time field.
	 */
	class DurationWatcher implements TextWatcher {
		private final Test activity = Test.this;

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Values that do not parse as a long leave the previous label in place.
				activity.tv.setText(formatDuring(Long.parseLong(s.toString())));
			} catch (NumberFormatException e) {
				// 空或非数字输入时不更新显示
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	/**
	 * Same day/hour/minute/second split as FAppProtect.formatDuring.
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

	public void cacu(View v) {
		try {
			// For ID 100 and key 52, the hex is "1450"; with a duration of 86400000 the plaintext
			// becomes "1450z86400000" before encryption.
			int macId = Integer.parseInt(mac.getText().toString());
			key = Integer.parseInt(add.getText().toString());
			String s = Integer.toHexString((macId - 1) * key + key);
			if (needTime.isChecked()) {
				s += ("z" + time.getText().toString());
			}
			// The encrypted code replaces the ID in the same field.
			mac.setText(en(s));
		} catch (NumberFormatException e) {
		} catch (Exception e) {
		}
	}

	// 加密
	public static String en(String originalString) throws Exception {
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
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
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
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase(); // 转成大写
	}

	// 将16进制字符串转为byte[]
	public static byte[] hex2byte(final String str) {
		if (str == null)
			return null;
		int len = str.length();
		if (len % 2 == 1)
			return null;
		final byte byteArray[] = new byte[len / 2];
		for (int i = 0; i != len / 2; i++) {
			byteArray[i] = (byte) java.lang.Integer.parseInt(
					str.substring(2 * i, 2 * i + 2), 16);
		}
		return byteArray;
	}

	// 依次把数字 0..19 替换为字母 A..T
	String encodeDigits(String s) {
		// Replaces the decimal strings "0" to "19" in increasing order with 'A'+i, e.g. "305"
		// becomes "3A5", then "DA5", then "DAF".
		for (int i = 0; i < 20; i++) {
			char sc[] = new char[1];
			sc[0] = (char) ('A' + i);
			String s3 = new String(sc);
			s = s.replace(i + "", s3);
		}
		return s;
	}

}
