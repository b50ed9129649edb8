/*
 * Registers the cache management REST controller as a Spring bean, so its endpoints are served
 * wherever this configuration is loaded.
 */
package com.torrorex.l2cache.manage.config;

import com.torrorex.l2cache.manage.controller.ManageController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class L2CacheManageWebAutoConfiguration {

    /**
     * 默认配置
     */
    @Bean
    public ManageController manageController() {
        return new ManageController();
    }
}
