/*
 * Hashes a file by handing a new FileInputStream over it to FileUploader.Util.md5. A missing file
 * makes that constructor throw FileNotFoundException out of loadDataFromNetwork.
 */
package com.selrenix.valocloud.database.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.upload.FileUploader;

import java.io.File;
import java.io.FileInputStream;

public class ComputeMd5 extends BaseRequest<String> {

    private File file;

    public ComputeMd5(File file) {
        super(String.class);
        this.file = file;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return FileUploader.Util.md5(new FileInputStream(file));
    }
}
