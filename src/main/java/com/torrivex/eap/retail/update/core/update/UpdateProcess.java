/*
 * Applies a list of versions described by the server, in order, as full upgrades. Each entry is
 * downloaded by file id into a monthly folder, checked against its MD5 unless its size field is
 * empty, unzipped, deployed, and then recorded as client_version in conf\client. Deployment copies
 * the shell, service, resource and lib subfolders into the install root and then runs the
 * package's SQL scripts. Processing stops at the first version that fails, and the versions before
 * it stay applied. The static executeSql is also used by the database-only upgrade.
 */
package com.torrivex.eap.retail.update.core.update;

import com.torrivex.eap.retail.update.RetailUpdate;
import com.torrivex.eap.retail.update.util.DBUtil;
import com.torrivex.eap.retail.update.util.Md5Utils;
import com.torrivex.eap.retail.update.util.RetailUtil;
import com.torrivex.eap.retail.update.util.uFile;
import com.torrivex.eap.retail.update.util.uHTTP;
import com.torrivex.eap.retail.update.util.uLogger;
import com.torrivex.eap.retail.update.util.uZip;

import java.io.File;
import java.util.Objects;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

public class UpdateProcess {

    private static uLogger logger = new uLogger(UpdateProcess.class.getName());

    /** 待升级的版本列表 **/
    private JSONArray jversions = new JSONArray();


    /**
     * @param jversions 待升级的版本列表
     */
    public UpdateProcess(JSONArray jversions){
        this.jversions  = jversions;
    }

    /**
     * 依次下载并部署各版本，任一版本失败即返回失败
     * @return
     */
    public boolean update(){

        // Versions are applied in array order; an empty array returns true and does nothing.
        for( int i=0; i<jversions.size(); i++ ){
            JSONObject jversion = jversions.getJSONObject(i);

            String version = jversion.optString("version_name");
            String fileid  = jversion.optString("file_id");
            String md5 = jversion.optString("file_md");
            String fileSize  = jversion.optString("file_size");
            // The early return leaves later versions untouched, while the earlier ones stay
            // deployed and recorded.
            if( !upt_download(version,fileid,md5,fileSize) ) return false;
        }

        return true;
    }

    /**
     * 文件下载
     * @param version
     * @param fileid
     * @return
     */
    private boolean upt_download(String version,String fileid,String md5,String fileSize) {
        boolean isSuccess = true;
        JSONObject httpParam = new JSONObject();
        httpParam.put("fileid",fileid);

        String url = RetailUpdate.serverurl + "/wdk?action=retail.pub&method=download";
        logger.debug("下载地址："+url);

        // Downloads are grouped into one folder per month, named by RetailUtil.getMonth.
        String month = RetailUtil.getMonth();
        String rootpath = RetailUpdate._ROOT + "\\" + "download" + "\\" + month;
        File dir = new File(uFile.toLocalPath(rootpath));
        if( !dir.exists() ){
            dir.mkdirs();
        }

        // 下载
        String filepath = rootpath + "\\" + version + ".zip";
        isSuccess = uHTTP.download(url, httpParam, filepath);
        if (isSuccess) {
            logger.debug("[程序升级]:文件" + version + ".zip下载成功，开始解压并安装");

            // 文件完整性校验
            if(!isFileOldVersion(fileSize) &&  !verifyFileIntegity(filepath,md5)){
                logger.warn("文件完整性校验不通过，升级程序中止...............");
                return false;
            }

            // 文件解压
            String unzipDir = rootpath + "\\" + version;
            // 删除同名文件目录
            try {
                // Clears what an earlier attempt at the same version left behind; if the delete
                // fails it is only logged, and unzipping still goes ahead.
                uFile.delete(unzipDir);
            } catch (Exception e) {
                logger.warn("指定文件目录删除失败。。。。。。。。。。。 "+e.getMessage());
            }

            isSuccess = uZip.unzip(filepath, unzipDir);
        }

        // 文件部署
        if( isSuccess ){
            isSuccess = upt_deploy(rootpath + "\\" + version);
        }


        // 修改配置文件
        if( isSuccess ){
            // conf\client holds a JSON object; only client_version is changed, and the other keys
            // are written back as they were.
            String cfg_file = RetailUpdate._ROOT + "\\" + "conf" + "\\" + "client";
            String str = uFile.read(cfg_file);
            JSONObject jparam = JSONObject.fromObject(str);

            jparam.put("client_version",version);

            try {
                uFile.writeTextFile(cfg_file,jparam.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // At this point the files are already deployed, but the version is reported as
                // failed and update stops.
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * 文件大小为空时视为旧版本升级包，不做md5校验
     * @param fileSize
     * @return
     */
    private boolean isFileOldVersion(String fileSize){
        return StringUtils.isEmpty(fileSize);
    }

    /**
     * 文件完整性检验
     * @return
     */
    private boolean verifyFileIntegity(String path,String remoteMd5){

        logger.debug("升级文件服务器返回md5为： "+remoteMd5);
        // An empty MD5 from the server counts as a failure, so a package that has a size must also
        // carry an MD5.
        if(StringUtils.isEmpty(remoteMd5)){
            return false;
        }
        try{
            String localMd5 = Md5Utils.calculateMD5(path);

            logger.debug("本地下载的升级包md5为： "+localMd5);

            // This is an exact string comparison, so the hex digits must match in letter case as
            // well as in value.
            return remoteMd5.equals(localMd5);

        }catch (Exception e){
            return false;
        }
    }

    /**
     * 文件部署
     * @param rootpath
     * @return
     */
    private boolean upt_deploy(String rootpath) {

        try{
            // The steps run in this order, and the first copy that throws stops the rest, while
            // the copies already made stay in place.
            upt_deploy_shell(rootpath);
            upt_deploy_service(rootpath);
            upt_deploy_resource(rootpath);
            upt_deploy_dependency(rootpath);
            // The boolean result of executeSql is not checked here, so only an exception from a
            // copy step makes deployment fail.
            upt_deploy_database(rootpath);

            return true;
        }catch( Exception e ){
            logger.warn("文件部署失败，请检查文件权限......................");

            return false;
        }
    }

    /**
     *  壳程序
     * @param rootpath
     * @throws Exception
     */
    private void upt_deploy_shell(String rootpath) throws  Exception {
        String path_sour = rootpath + "\\" + "shell";
        String path_target = RetailUpdate._ROOT;

        uFile.CopyDir(path_sour,path_target);
    }

    /**
     *  服务程序
     * @param rootpath
     * @throws Exception
     */
    private void upt_deploy_service(String rootpath) throws Exception {
        String path_sour = rootpath + "\\" + "service";
        String path_target = RetailUpdate._ROOT;

        uFile.CopyDir(path_sour,path_target);
    }

    /**
     *  依赖包
     * @param rootpath
     * @throws Exception
     */
    private void upt_deploy_dependency(String rootpath) throws Exception {
        String path_sour = rootpath + "\\" + "lib";
        String path_target = RetailUpdate._ROOT;

        uFile.CopyDir(path_sour,path_target);
    }

    /**
     *  资源包
     * @param rootpath
     * @throws Exception
     */
    private void upt_deploy_resource(String rootpath) throws Exception {
        String path_sour = rootpath + "\\" + "resource";
        String path_target = RetailUpdate._ROOT + "\\" +"resource";

        uFile.CopyDir(path_sour,path_target);
    }

    /**
     *  数据库脚本
     * @param rootpath
     */
    private void upt_deploy_database(String rootpath) {

        String path_sour = rootpath+"\\"+"database";

        executeSql(path_sour);
    }

    /**
     *  依次执行目录下的sql脚本，按";"逐条执行
     * @param path_sour
     * @return 任一语句执行失败时为false
     */
    public static boolean executeSql(String path_sour) {

        boolean isSuccess = true;
        File root = new File(uFile.toLocalPath(path_sour));
        // listFiles returns null when the folder is missing or is not a directory; that case
        // counts as success with nothing run. Scripts run in whatever order listFiles returns.
        File[] fs = root.listFiles();
        if(Objects.nonNull(fs)){
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                if (!f.isDirectory()) {
                    String fname = f.getName();

                    // Any name ending in "sql" qualifies, not only names ending in ".sql".
                    if(fname.endsWith("sql")){
                        String sql = uFile.read(f);

                        // Example: "a;b;\n" splits into "a", "b" and "\n"; the blank last piece is
                        // skipped below.
                        String[] arr = sql.split(";");
                        for(int num=0; num<arr.length; num++){
                            if(arr[num].trim().isEmpty()) continue;

                            int result = DBUtil.execute(arr[num]);

                            // Only -2 counts as a failure; either way, execution goes on to the
                            // next statement and the next file.
                            if(result==-2){
                                logger.warn("sql执行失败:"+arr[num]);
                                isSuccess = false;
                            }else {
                                logger.warn("sql执行成功:"+arr[num]);
                            }
                        }

                    }
                }
            }
        }
        return isSuccess;
    }

}
