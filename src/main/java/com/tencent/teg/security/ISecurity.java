package com.tencent.teg.security;

/**
 * A cipher handed out by AndroidUtil.getSecurity; no cipher exists yet, so it has no members.
 */
public interface ISecurity {
}
