package com.sina.weibo.sdk.exception;

/** Plain stand-in for the Weibo sign-in SDK's exception. */
public class WeiboException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
