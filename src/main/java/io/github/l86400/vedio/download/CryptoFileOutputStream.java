/*
 * Appends bytes to a file, passing each written chunk through the crypto's decrypt first, or
 * writing it unchanged when no crypto is set.
 */
package io.github.l86400.vedio.download;

import cn.hutool.crypto.symmetric.SymmetricCrypto;

import io.github.l86400.util.bean.EmptyUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CryptoFileOutputStream extends FileOutputStream {
    private SymmetricCrypto crypto;

    public CryptoFileOutputStream(File file, SymmetricCrypto crypto) throws FileNotFoundException {
        // Append mode, so an existing file grows instead of being cleared.
        super(file, true);
        this.crypto = crypto;
    }

    @Override
    public void write(int b) throws IOException {
        throw new RuntimeException("not support");
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (EmptyUtil.isEmpty(crypto)) {
            super.write(b);
            return;
        }
        super.write(crypto.decrypt(b));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (EmptyUtil.isEmpty(crypto)) {
            super.write(b, off, len);
            return;
        }
        // Only the len bytes from off are decrypted, each call on its own, so every chunk must be
        // a whole encrypted unit.
        super.write(crypto.decrypt(Arrays.copyOfRange(b, off, off + len)));
    }
}
