/*
 * Holds the app's custom permission name as a constant in a nested class.
 */
package com.cn.telnoza.szdt_bz;

/**
 * 自定义权限
 */
public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.cn.telnoza.szdt_bz.permission.JPUSH_MESSAGE";
    }
}
