/*
 * REST endpoints over UserService, each passing the path id straight to the service, whose cache
 * annotations do the caching. GET /users/{id} reads, PUT /users/{id}?name=... renames and DELETE
 * /users/{id} deletes.
 */
package com.torrorex.l2cache.example;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserController {
    private final UserService userService;

    public UserController(UserService userService) {
        this.userService = userService;
    }

    @GetMapping("/users/{id}")
    public User find(@PathVariable long id) {
        return userService.find(id);
    }

    @PutMapping("/users/{id}")
    public User rename(@PathVariable long id, @RequestParam String name) {
        return userService.rename(id, name);
    }

    @DeleteMapping("/users/{id}")
    public void delete(@PathVariable long id) {
        userService.delete(id);
    }
}
