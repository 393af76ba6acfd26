/*
 * Starts the Spring Boot application, scanning components across the whole common package rather
 * than only this module's package.
 */
package com.af.v4.system.common.excel;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
public class ExcelApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExcelApplication.class, args);
    }
}
