/*
 * Plain bean for the JSON example with an id and a title; it is not Serializable and prints as,
 * for example, Book{id=7, title='book-7'}.
 */
package com.torrorex.l2cache.example.json;

public class Book {
    private long id;
    private String title;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "Book{id=" + id + ", title='" + title + "'}";
    }
}
