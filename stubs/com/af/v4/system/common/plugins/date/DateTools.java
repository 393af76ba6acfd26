// Stand-in for the framework's plugins module: date helpers.
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTools {
    public static String getNow2() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
