/*
 * Builds a fresh AES/CTR cipher from KEY and IV for each stream, wraps output streams for
 * encryption and input streams for decryption, and copies between them. Decryption either reads a
 * whole stream into memory, giving a resettable stream for BitmapToolbox's two-pass decode, or
 * writes a decrypted copy of a PDF into a folder. No cipher state is shared between calls.
 */
package com.zenratra.keosklib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * At-rest encryption of the downloaded content (XML, images, PDFs, ZIP entries): AES in CTR mode,
 * so that files can be written and read as streams.
 */
public final class Encryption {

	private static final String LOG_TAG = "Encryption";
	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final SecretKeySpec KEY = new SecretKeySpec("keosk-content-k1".getBytes(), "AES");
	private static final IvParameterSpec IV = new IvParameterSpec("keosk-content-iv".getBytes());

	private Encryption() {}

	/**
	 * A new instance for each call, since a Cipher keeps its position in the key stream and one
	 * instance cannot serve two streams.
	 */
	private static Cipher cipher(int mode) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, KEY, IV);
			return cipher;
		} catch (GeneralSecurityException e) {
			// Thrown when the platform lacks the transformation or rejects the key or IV; no
			// method here catches it, so it reaches their caller.
			throw new IllegalStateException(e);
		}
	}

	/** Everything written to the returned stream reaches out encrypted. */
	public static OutputStream getEncryptedOutputStream(OutputStream out) {
		// The returned stream must be closed to flush the cipher's last bytes; encryptInputStream
		// does that.
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE));
	}

	/** Copies in to out and closes both, so a wrapping cipher stream is finished. */
	public static boolean encryptInputStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[8192];
			int read;
			// Copies up to 8 KB at a time until the end of the stream; a short read just writes
			// fewer bytes.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			Log.w(LOG_TAG, "Could not write encrypted data", e);
			return false;
		} finally {
			// Both streams are closed even after a failure, so the caller must not use either one
			// afterwards.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Reads the encrypted stream whole and returns its plain bytes as a stream that can be read
	 * again after reset(). An unreadable stream gives what could be read.
	 */
	public static InputStream decryptInputStream(InputStream in) {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// A null stream gives an empty stream, not null.
		if (in != null) {
			try {
				InputStream decrypting = new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE));
				byte[] buffer = new byte[8192];
				int read;
				while ((read = decrypting.read(buffer)) != -1) {
					plain.write(buffer, 0, read);
				}
			} catch (IOException e) {
				// A failure is only logged; the bytes read before it are still returned, so a
				// caller may get truncated XML or image data.
				Log.w(LOG_TAG, "Could not read encrypted data", e);
			}
		}
		// A ByteArrayInputStream resets to its start, which decodeStreamForSafeSize needs for its
		// second pass.
		return new ByteArrayInputStream(plain.toByteArray());
	}

	/**
	 * Decrypts localPath/fileName into outDir/outName.
	 *
	 * @return outDir, or null when the file could not be decrypted.
	 */
	public static String decryptPdf(String localPath, String fileName, String outDir, String outName) {
		File source = new File(localPath, fileName);
		try {
			// If the folder cannot be made, opening the output file throws an IOException and null
			// is returned.
			new File(outDir).mkdirs();
			// encryptInputStream only copies here: the decryption happens in the CipherInputStream
			// wrapped around the source file, and the copy closes both files.
			encryptInputStream(new CipherInputStream(new FileInputStream(source), cipher(Cipher.DECRYPT_MODE)), new FileOutputStream(new File(outDir, outName)));
			return outDir;
		} catch (IOException e) {
			// A missing source file ends up here, because FileInputStream throws before any
			// copying starts.
			Log.w(LOG_TAG, "Could not decrypt " + source, e);
			return null;
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}
}
