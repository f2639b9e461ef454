/*
 * Opens a ZIP file from a path captured at construction and scans every entry name. The archive is
 * rejected if any non-directory entry contains "../". Read or format errors also count as invalid.
 */
package com.minenia.global.lib.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 本类提供方法：判断 ZIP 文件是否安全可用<br>
 */
public class SafeZipFile {

    /**
     * Stored as an absolute path, so later changes to the working directory do not affect the
     * check.
     */
    private String filePath = null;

    public SafeZipFile(File file){
        filePath = file.getAbsolutePath();
    }

    /**
     * 校验 zip 文件是否安全可用
     * 
     * @return true 文件可用 false 文件不可用
     */
    public boolean isZipFileValid(){

        return zipFileCheck();
    }

    /**
     * 对压缩包进行合法性验证：条目名中含有 "../" 的视为不安全
     */
    private boolean zipFileCheck() {

        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File f = new File(filePath);

        FileInputStream fis = null;
        ZipInputStream zipis = null;

        try{
            fis = new FileInputStream(f);
            zipis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze = null;

            // Only entry headers are read. The content of each entry is not inflated or checked.
            while ((ze = zipis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    String name = ze.getName();
                    // The rule matches the exact text "../" in file entries only. Directory
                    // entries are not tested.
                    if (name.contains("../")) {
                        return false;
                    }
                }

            }
            return true;

        }catch(Exception e){
            // Any exception, such as a missing file or a corrupt archive, falls through to the
            // false result below, after both streams are closed.
            e.printStackTrace();

        }finally{

            try{
                if(zipis != null){
                    zipis.close();
                }

                if(fis != null){
                    fis.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        return false;
    }


}
