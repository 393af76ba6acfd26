// Stand-in for the framework's log module: the kind of a logged operation.
package com.af.v4.system.common.log.enums;

public enum BusinessType {
    IMPORT
}
