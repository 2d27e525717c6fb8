/*
 * Boots the example Spring application. It scans components under cn.cyvedor.lgis and mappers in
 * the tree package, and registers the RestTemplate bean that the web test fetches back through
 * SpringContextHolder.
 */
package cn.cyvedor.lgis.example;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * 示例宿主应用：扫描 cn.cyvedor.lgis 下的组件，提供 RestTemplate，并在 PostgreSQL 上使用 MyBatis-Plus
 */
@SpringBootApplication(scanBasePackages = "cn.cyvedor.lgis")
@MapperScan("cn.cyvedor.lgis.example.tree")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
