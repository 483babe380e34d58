package com.velvonex.core.interfaces;

/**
 * Result of an SDK call: exactly one of the two methods is called for each request.
 */
public interface UnionCallBack<T> {

    void onSuccess(T t);

    void onFailure(String msg);
}
