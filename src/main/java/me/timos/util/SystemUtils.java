/*
 * Static Android helpers: a wheel-based prime sieve, CRC32 of a file, styling text between
 * delimiters, CPU architecture detection, running commands through a RootTools shell, toggling
 * components, zipping raw resources, and a mobile-data check. buildArchPath relies on the cached
 * result of getArchitecture, shiftChars takes its offset from nthPrime, and computeCrc and
 * addRawResourceToZip both read through copyStream. The arch cache is the only shared mutable
 * state, and execCommands is synchronized on the class, so only one command batch runs at a time.
 */
package me.timos.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import me.timos.error.UnsupportedArchException;

public class SystemUtils {
	// Returns the n-th prime (1-based), sieving only numbers not divisible by 2 or 3
	public static int nthPrime(int n) {
		// n below 2, including zero and negative values, gives 2. Small n is answered directly
		// because the bound below only applies from n of six upward.
		if (n < 2) return 2;
		else if (n == 2) return 3;
		else if (n == 3) return 5;
		int limit, root, count = 2;
		// n(ln n + ln ln n) is an upper bound on the n-th prime, and 3 is added as a margin; for
		// n=6 that gives (int)14.25 + 3 = 17.
		limit = (int) (n * (Math.log(n) + Math.log(Math.log(n)))) + 3;
		root = (int) Math.sqrt(limit);
		// Turns the numeric bound into a count of wheel indices, where index k stands for the
		// (k+1)-th number coprime to 6 from 5 on (5, 7, 11, 13, ...); 17 % 6 = 5 gives 2*2+1 = 5
		// indices.
		switch (limit % 6) {
		case 0:
			limit = 2 * (limit / 6) - 1;
			break;
		case 5:
			limit = 2 * (limit / 6) + 1;
			break;
		default:
			limit = 2 * (limit / 6);
			break;
		}
		// Same conversion for the square root; for n=6 the root 4 maps to 0, so no sieving is
		// done.
		switch (root % 6) {
		case 0:
			root = 2 * (root / 6) - 1;
			break;
		case 5:
			root = 2 * (root / 6) + 1;
			break;
		default:
			root = 2 * (root / 6);
			break;
		}
		// One bit per wheel index; a set bit marks a composite.
		int[] primes = new int[(limit + 31) >> 5];
		for (int i = 0; i < root; i++) {
			if ((primes[i >> 5] & (1 << (i & 31))) != 0)
				continue;
			int i2, start, q;
			// For the number p at index i, marking starts at p squared and alternates two index
			// steps, q and i2, that sum to 2p. For i=0 (p=5) the marks fall at 7 (25), 10 (35) and
			// 17 (55).
			if ((i & 1) == 1) {
				start = (3 * i + 8) * i + 4;
				q = 4 * i + 5;
				i2 = 2 * i + 3;
			} else {
				start = (3 * i + 10) * i + 7;
				q = 2 * i + 3;
				i2 = 4 * i + 7;
			}
			for (; start < limit; start += i2) {
				primes[start >> 5] |= 1 << (start & 31);
				if ((start += q) < limit) {
					primes[start >> 5] |= 1 << (start & 31);
				} else break;
			}
		}
		// Starting from 2, for the primes 2 and 3, whole words of clear bits are added until the
		// count reaches n. This overshoots into the word that holds the n-th prime.
		int i = 0;
		while (count < n) {
			count += bitCount(~primes[i]);
			i += 1;
		}
		i -= 1;
		int p = ~primes[i];
		int j = 31;
		// Bits are removed from the top of that word until the count falls below n, and the last
		// bit removed is the n-th prime. For n=6 the count 34 needs 29 steps, which leaves j at 2.
		while (count >= n) {
			count -= (p >> j) & 1;
			j -= 1;
		}
		// j sits one below the prime's bit, and the formula accounts for that: j=2 gives 3*2+0+7 =
		// 13.
		return 3 * ((i << 5) + j) + (j & 1) + 7;
	}

	/**
	 * Parallel popcount that sums bits in pairs, nibbles and bytes, then folds the halves; the
	 * result is at most 32, so it fits in six bits.
	 */
	private static int bitCount(int i) {
		i = i - ((i >>> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
		i = (i + (i >>> 4)) & 0x0f0f0f0f;
		i = i + (i >>> 8);
		i = i + (i >>> 16);
		return i & 0x3f;
	}

	public static long computeCrc(File file) {
		CheckedInputStream input = null;
		long longCrc;
		try {
			input = new CheckedInputStream(new FileInputStream(file), new CRC32());
			// With a null output, copyStream only reads to the end, so the checksum covers the
			// whole file.
			copyStream(input, null);

			longCrc = input.getChecksum().getValue();
		} catch (Exception e) {
			// -1 signals any failure to open, read or close the file.
			longCrc = -1;
		} finally {
			try {
				input.close();
			} catch (Exception e) {
				longCrc = -1;
			}
		}
		return longCrc;
	}

	public static CharSequence styleBetween(CharSequence string, String delimiter, CharacterStyle... styles) {
		int delimiterLen = delimiter.length();
		int delimiterFirst = string.toString().indexOf(delimiter);
		// The second search starts after the first delimiter, so "a *b* c" with "*" finds 2 and 4.
		int delimiterSecond = string.toString().indexOf(delimiter, delimiterFirst + delimiterLen);
		if (delimiterFirst > -1 && delimiterSecond > -1) {
			SpannableStringBuilder spannable = new SpannableStringBuilder(string);
			for (CharacterStyle style : styles) {
				spannable.setSpan(style, delimiterFirst + delimiterLen, delimiterSecond, 0);
			}
			// The closing delimiter is deleted before the opening one so the earlier offset stays
			// valid. The span moves with the text, giving "a b c" with b styled.
			spannable.delete(delimiterSecond, delimiterSecond + delimiterLen);
			spannable.delete(delimiterFirst, delimiterFirst + delimiterLen);
			return spannable;
		}
		// With fewer than two delimiters the input is returned unstyled.
		return string;
	}

	/**
	 * Cached result; it stays null for unmatched architectures, so detection repeats on every
	 * call.
	 */
	private static String arch = null;

	public static String getArchitecture() {
		if (arch == null) {
			// For example, "aarch64" maps to armv8, "armv7l" to armv7, and both "i686" and
			// "x86_64" to x86.
			String sys_arch = System.getProperty("os.arch", "").toLowerCase();
			if (sys_arch.equals("aarch64")) {
				arch = "armv8";
			} else if (sys_arch.startsWith("armv7")) {
				arch = "armv7";
			} else if (sys_arch.contains("86")) {
				arch = "x86";
			}
		}
		return arch;
	}

	public synchronized static String execCommands(final String commandDir, Integer timeout, String... commands) {
		// Only a log entry; the commands still run and block the calling thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.e("me.timos.common", "Warning execute commands on main thread\n" + Arrays.toString(commands));
		}

		try {
			if (commandDir != null) {
				String[] fullCommands = new String[commands.length + 1];
				// A leading cd command makes the following commands run in that directory, with
				// the path quoted.
				fullCommands[0] = "cd \"" + commandDir + "\"";
				System.arraycopy(commands, 0, fullCommands, 1, commands.length);
				commands = fullCommands;
			}

			final StringBuilder stringBuilder = new StringBuilder(4096);

			// A null timeout becomes 20000. Each output line is prefixed with a newline, and the
			// leading one is stripped when the result is built.
			Command command = new Command(0, (timeout == null) ? 20000 : timeout, commands) {
				@Override
				public void commandOutput(int id, String line) {
					stringBuilder.append("\n").append(line);
					super.commandOutput(id, line);
				}
			};
			RootTools.getShell(true).add(command);
			synchronized(command) {
				// Blocks on the command's monitor, and the loop re-checks isFinished after each
				// wakeup.
				while (!command.isFinished()) {
					command.wait();
				}
			}
			return  (stringBuilder.length() > 0) ? stringBuilder.substring(1) : "";
		} catch (Exception e) {
			// Any failure is logged and the method returns an empty string.
			Log.e("me.timos.common", "Error execute command\n" + Arrays.toString(commands), e);
		}
		return "";
	}

	public static String buildArchPath(String format, String fileName) throws UnsupportedArchException {
		String arch = SystemUtils.getArchitecture();
		if (arch == null) {
			Log.e("me.timos.common", "Not supported device architecture");
			throw new UnsupportedArchException();
		}
		// For example, format "bin" and fileName "tool" on armv7 give "bin/armv7/tool"; Locale.US
		// keeps the formatting independent of the device locale.
		return String.format(Locale.US, "%1$s/%2$s/%3$s", format, arch, fileName);
	}

	public static String shiftChars(char[] chars) {
		char[] shifted = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// nthPrime(6) is 13 and is recomputed for every character, so 'a' (97) becomes 'n'
			// (110).
			shifted[i] = (char) (chars[i] + SystemUtils.nthPrime(6));
		}
		return String.valueOf(shifted);
	}

	public static void setComponentEnabled(Context context, Class componentClass, boolean enabled) {
		ComponentName componentName = new ComponentName(context, componentClass);
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP leaves the app's process running after the change.
		pm.setComponentEnabledSetting(componentName,
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP
		);
	}

	public static void addRawResourceToZip(Context context, ZipOutputStream zipStream, int resourceId, String fileName) throws IOException {
		InputStream entryStream = null;
		try {
			zipStream.putNextEntry(new ZipEntry(fileName));
			entryStream = context.getResources().openRawResource(resourceId);
			copyStream(entryStream, zipStream);
		} finally {
			// The entry is closed even when the copy fails, and the resource stream is closed only
			// if it was opened.
			zipStream.closeEntry();
			if (entryStream != null) {
				entryStream.close();
			}
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[4096];
		// A null output makes this drain the input without writing, which computeCrc relies on.
		if (out != null) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} else {
			while ((in.read(buffer)) != -1) {
			}
		}
	}

	public static boolean isOnMobileData(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns false when there is no active network.
		return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
