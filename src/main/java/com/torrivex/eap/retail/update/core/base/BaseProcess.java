package com.torrivex.eap.retail.update.core.base;

import com.torrivex.eap.retail.update.RetailUpdate;
import com.torrivex.eap.retail.update.util.uFile;
import com.torrivex.eap.retail.update.util.uHTTP;
import com.torrivex.eap.retail.update.util.uZip;

import net.sf.json.JSONObject;

public abstract class BaseProcess {

    /**
     * 升级流程
     * @param version
     * @return
     */
    public abstract boolean start(String version);

    /**
     * 文件下载
     * @param type
     * @param version
     * @return
     */
    public boolean _download(String type,String version) {
        JSONObject httpParam = new JSONObject();
        httpParam.put("type", type);
        httpParam.put("version", version);
        String url = RetailUpdate.serverurl + "/wdk?action=retail.pub&method=download";

        // Example: type "shell" and version "1.2" give <root>\download\shell\retai_shell_1.2.zip.
        String filepath = RetailUpdate._ROOT + "\\" + "download" + "\\" + type + "\\" + "retai_" + type + "_" + version + ".zip";
        boolean isSuccess = uHTTP.download(url, httpParam, filepath);
        if (isSuccess) {
            System.out.println("[程序升级]:文件retai_" + type + "_" + version + ".zip下载成功，开始解压并安装");
            String unzipDir = RetailUpdate._ROOT + "\\" + "download" + "\\" + type + "\\" + "unzip" + "\\" + "retai_" + type + "_" + version;
            // Unzipping runs only after a successful download, and its result becomes the return
            // value.
            isSuccess = uZip.unzip(filepath, unzipDir);
        }
        return isSuccess;

    }

    /**
     * 文件覆盖
     * @param type
     * @param version
     * @return
     */
    public boolean _deploy(String type,String version){
        boolean isSuccess = false;
        String sourceDir = RetailUpdate._ROOT + "\\" + "download" + "\\" + type + "\\" + "unzip" + "\\" + "retai_" + type + "_" + version;
        // A type other than shell, service or resource leaves this target empty.
        String targetDir = "";
        if( "shell".equalsIgnoreCase(type) ) {
            targetDir = RetailUpdate._ROOT;

        }else if( "service".equalsIgnoreCase(type)) {
            targetDir = RetailUpdate._ROOT;

        }else if( "resource".equalsIgnoreCase(type)) {
            targetDir = RetailUpdate._ROOT + "\\" + "resource";
        }

        try{
            isSuccess = uFile.CopyDir(sourceDir, targetDir);
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }
}
