/*
 * Debug logging sink; its method ignores its arguments, so no output is produced.
 */
package com.beldario.appid903.helper;

/**
 * Класс для логов (вывод отключен)
 */
public class LogUtils {
    public static void debug(String TAG, String text) {
    }
}
