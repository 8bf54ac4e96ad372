package com.calletro.vpn;

import java.io.File;
import java.io.IOException;

/**
 * Would decrypt the bundled, encrypted pay plugin (pay.eapk). The asset is hidden by its makers
 * and not in this tree, so no decoder is written: it always reports the plugin as missing.
 */
public class ApkDecryptor {
    final String path;

    public ApkDecryptor(String algorithm, String path) {
        this.path = path;
    }

    public File decryptToFile() throws IOException {
        throw new IOException("the encrypted pay plugin is not available: " + path);
    }
}
