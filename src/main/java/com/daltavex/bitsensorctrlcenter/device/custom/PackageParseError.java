/*
 * Reasons a code package fails to parse: bad format, or package indices that are not consecutive.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

public enum PackageParseError {
    FORMAT_ERROR, // 格式错误
    NOT_CONTINUOUS, // 代码包序号不连续
}
