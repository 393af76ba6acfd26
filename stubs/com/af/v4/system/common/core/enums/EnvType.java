// Stand-in for the framework's core module: the environment the application runs in.
package com.af.v4.system.common.core.enums;

public enum EnvType {
    DEV, PROD
}
