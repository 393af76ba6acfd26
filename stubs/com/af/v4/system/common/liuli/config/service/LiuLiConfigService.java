// Stand-in for the framework's liuli module: reads a named JSON config from the folder af.liuli.config-location.
package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Parses the UTF-8 file location+name+.json; an IOException becomes IllegalArgumentException even
 * when isThrowException is false.
 */
@Service
public class LiuLiConfigService {
    private final ResourceLoader resourceLoader;
    private final String location;

    public LiuLiConfigService(ResourceLoader resourceLoader, @Value("${af.liuli.config-location}") String location) {
        this.resourceLoader = resourceLoader;
        this.location = location;
    }

    public JSONObject get(String name, boolean isThrowException) {
        Resource resource = resourceLoader.getResource(location + name + ".json");
        try (InputStream in = resource.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("配置不存在：" + name, e);
        }
    }
}
