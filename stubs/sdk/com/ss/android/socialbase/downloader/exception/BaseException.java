package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the ByteDance downloader's BaseException.
 */
public class BaseException extends Exception {
}
