/*
 * Computes the SHA-256 digest of a file's contents by streaming it through an 8 KiB buffer, so
 * memory does not grow with file size; any read failure, including a missing file, gives null
 * instead of an exception.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest of a file.
 */
public final class SHA {
    /**
     * @return the 32-byte digest, or null when the file cannot be read
     */
    public byte[] digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
