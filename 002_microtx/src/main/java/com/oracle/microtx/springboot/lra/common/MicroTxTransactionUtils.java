/*
 * Fills this thread's logging context from an incoming HTTP request. The transaction id comes from
 * the first LRA context header present. When lock-free mode is on, the saga id comes from its own
 * header or is newly generated.
 */
package com.oracle.microtx.springboot.lra.common;

import com.oracle.microtx.lra.common.TransactionUtils;
import com.oracle.microtx.lra.context.MDCThreadLocal;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class MicroTxTransactionUtils extends TransactionUtils {

    private static final Logger logger = LoggerFactory.getLogger(MicroTxTransactionUtils.class);

    public static void setTxIdToThreadLocal(HttpServletRequest request, boolean lockFreeActive) {
        // Only fills the transaction id when the thread has none yet (null or empty), so a value
        // set earlier on this thread is kept.
        if (!StringUtils.hasLength(MDCThreadLocal.get())) {
            MDCThreadLocal.set(TransactionUtils.getGtridFromLRAId(getTxnIdInFromHeaders(request)));
        }
        // The saga id is set only when lockFreeActive is true, and only if none is set yet; a
        // missing header yields a generated id, never null.
        if (lockFreeActive && !StringUtils.hasLength(MDCThreadLocal.getSagaId())) {
            String sagaId = getSagaIdFromHeaders(request);
            if (sagaId == null) {
                sagaId = TransactionUtils.generateSagaId();
            }
            MDCThreadLocal.setSagaId(sagaId);
        }
    }

    public static String getTxnIdInFromHeaders(HttpServletRequest request) {
        // Headers are tried in LRA_CTX_HEADERS order; the first non-null one wins, otherwise null
        // is returned.
        for (String lraHeader : LRA_CTX_HEADERS) {
            if (Objects.nonNull(request.getHeader(lraHeader))) {
                return request.getHeader(lraHeader);
            }
        }
        return null;
    }

    public static String getSagaIdFromHeaders(HttpServletRequest request) {
        String sagaId = null;
        if (Objects.nonNull(request.getHeader("Long-Running-Action-Sagaid"))) {
            sagaId = request.getHeader("Long-Running-Action-Sagaid");
            logger.debug("Extracted the sagaId {} from the header", sagaId);
        }
        return sagaId;
    }

}
