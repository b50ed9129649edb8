/*
 * Example service whose methods all use the books cache with keys built from the id. find and
 * series are cached under the id and "series:"+id, and findJson goes through the JSON variant
 * under "json:"+id. rename puts under the same key as find, and delete evicts that key. The
 * println calls show when a method body actually runs.
 */
package com.torrorex.l2cache.example.json;

import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;
import com.torrorex.l2cache.annotation.L2CacheableJson;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BookService {

    @L2Cacheable(cacheNames = "books", key = "#id")
    public Book find(long id) {
        System.out.println("  loading book " + id);
        return book(id, "book-" + id);
    }

    /**
     * The series: prefix keeps the list apart from find's entry for the same id; id 3, for
     * example, gives key series:3 next to key 3.
     */
    @L2Cacheable(cacheNames = "books", key = "'series:' + #id")
    public List<Book> series(long id) {
        System.out.println("  loading series " + id);
        return Arrays.asList(book(id, "book-" + id), book(id + 1, "book-" + (id + 1)));
    }

    @L2CacheableJson(cacheNames = "books", key = "'json:' + #id")
    public Book findJson(long id) {
        System.out.println("  loading book " + id + " for findJson");
        return book(id, "book-" + id);
    }

    @L2CachePut(cacheNames = "books", key = "#id")
    public Book rename(long id, String title) {
        return book(id, title);
    }

    @L2CacheEvict(cacheNames = "books", key = "#id")
    public void delete(long id) {
    }

    private Book book(long id, String title) {
        Book book = new Book();
        book.setId(id);
        book.setTitle(title);
        return book;
    }
}
