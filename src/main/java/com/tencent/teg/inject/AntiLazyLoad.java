/*
 * Declares a public class that has no members of its own and holds no state.
 */
package com.tencent.teg.inject;

public class AntiLazyLoad {
}
