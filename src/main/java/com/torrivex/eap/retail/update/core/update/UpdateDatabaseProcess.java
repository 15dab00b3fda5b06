/*
 * Upgrades the database scripts: it downloads and unzips the package for a version through the
 * inherited _download, then runs the .sql files in the unzipped folder instead of copying them,
 * and prints the outcome of each stage.
 */
package com.torrivex.eap.retail.update.core.update;

import com.torrivex.eap.retail.update.Constant;
import com.torrivex.eap.retail.update.RetailUpdate;
import com.torrivex.eap.retail.update.core.base.BaseProcess;

public class UpdateDatabaseProcess extends BaseProcess {

    /**
     * 升级流程
     * @param version
     * @return
     */
    @Override
    public boolean start(String version) {

        boolean isSuccess = _download(Constant.TYPE_Database,version);

        if( isSuccess ){

            System.out.println("[数据库脚本升级]:版本["+version+"]下载成功！");

            isSuccess = execute(version);

            if(isSuccess){
                System.out.println("[数据库脚本升级]:版本["+version+"]部署成功！");
            }else{
                System.out.println("[数据库脚本升级]:部署失败，请退出客户端程序后再重试！");
            }

        }else{

            System.out.println("[数据库脚本升级]:下载失败，请退出客户端程序后再重新升级！");

        }

        return isSuccess;

    }

    /**
     * 执行下载包中的sql脚本
     * @param version
     * @return 任一语句执行失败时为false
     */
    private boolean execute(String version){
        // This must match the unzip folder that _download builds for the same type and version.
        String path_sour = RetailUpdate._ROOT + "\\" + "download" + "\\" + Constant.TYPE_Database + "\\" + "unzip" + "\\" + "retai_" + Constant.TYPE_Database + "_" + version;

        // Calls the shared runner, so statements are split and run the same way as in a full
        // upgrade.
        return UpdateProcess.executeSql(path_sour);
    }
}
