// Stand-in for the framework's liuli module: the environment type from the setting af.env-type.
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUtils {
    private final EnvType envType;

    public ApplicationUtils(@Value("${af.env-type}") EnvType envType) {
        this.envType = envType;
    }

    public EnvType getEnvType() {
        return envType;
    }
}
