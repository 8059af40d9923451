package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Wraps every incoming request in a MutableHttpServletRequest, the type the LRA handlers cast it
 * to, and removes the request's LRA context from the thread when it is done.
 */
@Component
public class MutableHttpServletRequestFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		try {
			filterChain.doFilter(new MutableHttpServletRequest(request), response);
		} finally {
			// The interceptors' afterCompletion does not run when their own preHandle stops the
			// request (returns false or throws), so the per-request context is removed here too.
			MicroTxLRAContext.remove();
			MDCThreadLocal.remove();
		}
	}
}
