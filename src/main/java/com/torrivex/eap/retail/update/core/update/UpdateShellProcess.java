/*
 * Upgrades the shell program: it downloads and unzips the shell package for a version, copies it
 * into the install root, and prints the outcome of each stage.
 */
package com.torrivex.eap.retail.update.core.update;

import com.torrivex.eap.retail.update.core.base.BaseProcess;

public class UpdateShellProcess extends BaseProcess {
	
	@Override
	public boolean start(String version) {
		
		boolean isSuccess = _download("shell",version);
		
		if( isSuccess ){
			
			System.out.println("[壳程序升级]:版本["+version+"]下载成功！");
			// Deployment runs only after a successful download, using the same type string so that
			// the unzip paths match.
			isSuccess = _deploy("shell",version);
			
			if(isSuccess){
				System.out.println("[壳程序升级]:版本["+version+"]部署成功！");
			}else{
				System.out.println("[壳程序升级]:部署失败，请退出客户端程序后再重试！");
			}
			
		}else{
			
			System.out.println("[壳程序升级]:下载失败，请退出客户端程序后再重新升级！");
			
		}
		
		return isSuccess;
		
	}
	
}
