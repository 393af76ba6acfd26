// Stand-in for the framework's logic module: runs <name>.groovy from af.logic.script-location with params bound as data.
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Returns the script's result; any read or script exception is wrapped in LogicException, with the
 * logic name as stack.
 */
@Service
public class LogicService {
    private final ResourceLoader resourceLoader;
    private final String location;

    public LogicService(ResourceLoader resourceLoader, @Value("${af.logic.script-location}") String location) {
        this.resourceLoader = resourceLoader;
        this.location = location;
    }

    public Object run(String logicName, JSONObject params) {
        try (InputStream in = resourceLoader.getResource(location + logicName + ".groovy").getInputStream()) {
            Binding binding = new Binding();
            binding.setVariable("data", params);
            return new GroovyShell(binding).evaluate(new String(in.readAllBytes(), StandardCharsets.UTF_8), logicName + ".groovy");
        } catch (Exception e) {
            throw new LogicException(e.getMessage(), logicName, e);
        }
    }
}
