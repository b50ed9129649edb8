/*
 * Starts a Spring Boot application that turns on the L2 cache with @EnableL2Cache and otherwise
 * relies on auto-configuration.
 */
package com.torrorex.l2cache.example;

import com.torrorex.l2cache.config.EnableL2Cache;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableL2Cache
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
