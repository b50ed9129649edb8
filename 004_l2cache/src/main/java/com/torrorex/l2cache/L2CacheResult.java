/*
 * A subclass of jetcache's CacheResult that adds nothing of its own, exposing the parent
 * constructors for a future, a result code with a message, or an exception.
 */
package com.torrorex.l2cache;

import com.alicp.jetcache.CacheResult;
import com.alicp.jetcache.CacheResultCode;
import com.alicp.jetcache.ResultData;

import java.util.concurrent.CompletionStage;

public class L2CacheResult extends CacheResult {

    public L2CacheResult(CompletionStage<ResultData> future) {
        super(future);
    }

    public L2CacheResult(CacheResultCode resultCode, String message) {
        super(resultCode, message);
    }

    public L2CacheResult(Throwable ex) {
        super(ex);
    }



}
