/*
 * Command-line demo that registers the cache aspect with the configured key prefix. On start it
 * calls BookService for each numeric argument, then renames, re-reads and deletes the first id, so
 * the console shows which calls reach the loaders. The process exits with Spring's exit code.
 */
package com.torrorex.l2cache.example.json;

import com.torrorex.l2cache.aspect.L2CacheAspect;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class JsonExampleApplication {

    public static void main(String[] args) {
        System.exit(SpringApplication.exit(SpringApplication.run(JsonExampleApplication.class, args)));
    }

    @Bean
    public L2CacheAspect l2CacheAspect(@Value("${l2-cache.l2.prefix:l2}") String l2Prefix) {
        return new L2CacheAspect(l2Prefix);
    }

    @Bean
    public CommandLineRunner run(BookService bookService) {
        return args -> {
            for (String arg : args) {
                // A non-numeric argument throws NumberFormatException and ends the runner.
                long id = Long.parseLong(arg);
                System.out.println("find(" + id + ") = " + bookService.find(id));
                System.out.println("series(" + id + ") = " + bookService.series(id));
                System.out.println("findJson(" + id + ") = " + bookService.findJson(id));
            }
            if (args.length > 0) {
                long id = Long.parseLong(args[0]);
                System.out.println("rename(" + id + ") = " + bookService.rename(id, "renamed"));
                // rename and find share key #id in the books cache, so this read comes after the
                // put; the find after delete uses the same key after its eviction.
                System.out.println("find(" + id + ") = " + bookService.find(id));
                bookService.delete(id);
                System.out.println("delete(" + id + "), find(" + id + ") = " + bookService.find(id));
            }
        };
    }
}
