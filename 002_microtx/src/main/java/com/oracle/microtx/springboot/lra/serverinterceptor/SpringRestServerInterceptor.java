package com.oracle.microtx.springboot.lra.serverinterceptor;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;
import com.oracle.microtx.springboot.lra.annotationhandler.AnnotationHandler;
import com.oracle.microtx.springboot.lra.annotationhandler.HandlerService;
import com.oracle.microtx.springboot.lra.common.MicroTxTransactionUtils;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Wraps each Spring-mapped controller call with the annotation handlers that HandlerService
 * returns for the target method. It runs handlePre before the controller, handlePost after it, and
 * clears the LRA context and MDC thread-locals in afterCompletion. Each phase first puts the
 * request's transaction id on the thread. Handlers that are not HandlerMethods, such as static
 * resources, pass through without any annotation handler running.
 */
@Component
public class SpringRestServerInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(SpringRestServerInterceptor.class);

    @Autowired
    private HandlerService handlerService;

    @Autowired
    private MicroTxLRAClientMain microTxLRAClientMain;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Set before the cast, so requests to non-controller handlers also get the transaction id
        // on the thread.
        MicroTxTransactionUtils.setTxIdToThreadLocal(request, microTxLRAClientMain.lockFreeReservationActive());

        HandlerMethod handlerMethod;
        try {
            handlerMethod = ((HandlerMethod) handler);
        } catch (ClassCastException e) {
            // The default HandlerInterceptor preHandle returns true, so such requests proceed
            // untouched.
            return HandlerInterceptor.super.preHandle(request, response, handler);
        }
        Method method = handlerMethod.getMethod();

        // Every handler for the method's annotations runs before the controller. An exception from
        // one stops the chain and the controller, and so does an error one has answered with (412).
        for (AnnotationHandler handle : handlerService.getHandlers(method)) {
            handle.handlePre(request, response, handler);
        }

        // A committed response is the only stop signal: a handler that merely sets a status
        // without committing the response does not prevent the controller from running.
        return !response.isCommitted();
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {

        MicroTxTransactionUtils.setTxIdToThreadLocal(request, microTxLRAClientMain.lockFreeReservationActive());

        HandlerMethod handlerMethod;
        try {
            handlerMethod = ((HandlerMethod) handler);
        } catch (ClassCastException e) {
            // No controller method, so there are no annotation handlers to run.
            return;
        }

        Method method = handlerMethod.getMethod();

        // Spring calls postHandle only after the controller returns normally, so handlePost does
        // not run when the controller throws.
        for (AnnotationHandler handle : handlerService.getHandlers(method)) {
            handle.handlePost(request, response, handler, modelAndView);
        }

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable Exception ex) throws Exception {

        MicroTxTransactionUtils.setTxIdToThreadLocal(request, microTxLRAClientMain.lockFreeReservationActive());

        if (ex != null) {
            logger.error("Exception found on Handler afterCompletion : {}", ex.getMessage());
            // Prints the full stack trace to standard error in addition to the log line.
            ex.printStackTrace();
        }

        // Cleanup
        MicroTxLRAContext.remove();
        // Cleanup runs whether or not an exception occurred, so a pooled thread does not carry
        // this request's LRA context or MDC values into its next request.
        MDCThreadLocal.remove();
    }

}
