/*
 * Adds the XA interceptor and then the TCC interceptor to the registry with no path patterns, so
 * both apply to every handler; per Spring MVC's rules, the XA one's preHandle runs first and its
 * afterCompletion runs last.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.tcc.filters.MicroTxTccServerInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the XA and TCC server interceptors with Spring MVC.
 */
@Configuration
public class ServerInterceptorConfig implements WebMvcConfigurer {

  @Autowired
  private MicroTxXaServerInterceptor microTxXaServerInterceptor;

  @Autowired
  private MicroTxTccServerInterceptor microTxTCCServerInterceptor;

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(microTxXaServerInterceptor);
    registry.addInterceptor(microTxTCCServerInterceptor);
  }
}
