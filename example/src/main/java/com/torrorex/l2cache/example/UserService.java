/*
 * Example service on the users cache keyed by id. find caches a built user and rename overwrites
 * it, both with broadcast on, while delete evicts without it. Each built user records this
 * instance's server port.
 */
package com.torrorex.l2cache.example;

import com.torrorex.l2cache.annotation.L2CacheEvict;
import com.torrorex.l2cache.annotation.L2CachePut;
import com.torrorex.l2cache.annotation.L2Cacheable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UserService {
    /**
     * Defaults to 8080 when server.port is unset, giving loadedBy "instance on port 8080".
     */
    @Value("${server.port:8080}") private String port;

    @L2Cacheable(cacheNames = "users", key = "#id", broadcast = true)
    public User find(long id) {
        return user(id, "user-" + id);
    }

    @L2CachePut(cacheNames = "users", key = "#id", broadcast = true)
    public User rename(long id, String name) {
        return user(id, name);
    }

    @L2CacheEvict(cacheNames = "users", key = "#id")
    public void delete(long id) {
    }

    private User user(long id, String name) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setLoadedBy("instance on port " + port);
        return user;
    }
}
