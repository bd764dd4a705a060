/*
 * Boots the Spring application, scanning every package under com.zw so shared beans outside this
 * module load too, with Feign clients and scheduling enabled.
 */
package com.zw.eureka809;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "com.zw")
@EnableFeignClients
@EnableScheduling
public class Eureka809Application {

    public static void main(String[] args) {
        SpringApplication.run(Eureka809Application.class, args);
    }
}
