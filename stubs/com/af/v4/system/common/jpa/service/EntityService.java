// Stand-in for the framework's jpa module: saves a row's fields into a table through Spring JDBC.
package com.af.v4.system.common.jpa.service;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class EntityService {
    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void partialSave(String tableName, JSONObject row) {
        Map<String, Object> fields = row.toMap();
        String sql = "insert into " + tableName + " (" + String.join(", ", fields.keySet()) + ") values ("
                + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
        jdbcTemplate.update(sql, fields.values().toArray());
    }
}
