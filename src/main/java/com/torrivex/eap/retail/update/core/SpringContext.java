/*
 * Gives static access to the Spring container held by RetailUpdate, with a bean lookup that checks
 * that the named bean exists before fetching it.
 */
package com.torrivex.eap.retail.update.core;

import com.torrivex.eap.retail.update.RetailUpdate;

import org.springframework.context.ApplicationContext;

public class SpringContext {

    /** 获取Spring容器 **/
	public static ApplicationContext getApplicationContext() {
		return RetailUpdate.getSpringContext();
	}

	/**
	 * 获取指定名称服务Bean
	 * @param beanName
	 * @return
	 * @throws Exception
	 */
	public static Object getBean(String beanName) throws Exception{
	    // The check comes first so that a missing bean gives an exception that carries its name.
	    if(!RetailUpdate.getSpringContext().containsBean(beanName)){
	        throw new Exception("[系统异常]:服务["+beanName+"]不存在...");
        }

		return RetailUpdate.getSpringContext().getBean(beanName);
	}
}
